package com.obtalia.refnet.EventBus;

/**
 * Event carrying a playlist position together with a sub-index within that item.
 */
public class CurrentPlayingPositionNextEvent {
	
	private int mCurrentPosition;
	private int mSubIndex;

	/**
	 * @return the mCurrentPosition
	 */
	public int getCurrentPosition() {
		return mCurrentPosition;
	}
	/**
	 * @param pCurrentPosition the mCurrentPosition to set
	 */
	public void setCurrentPosition(int pCurrentPosition) {
		mCurrentPosition = pCurrentPosition;
	}
	/**
	 * @return the mSubIndex
	 */
	public int getSubIndex() {
		return mSubIndex;
	}
	/**
	 * @param pSubIndex the mSubIndex to set
	 */
	public void setSubIndex(int pSubIndex) {
		mSubIndex = pSubIndex;
	}
	
	
	

}

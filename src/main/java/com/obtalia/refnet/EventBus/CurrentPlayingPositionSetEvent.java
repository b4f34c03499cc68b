/*
 * Holds a single playing position as an int, which reads as zero until setCurrentPlayingPosition
 * stores a value.
 */
package com.obtalia.refnet.EventBus;

public class CurrentPlayingPositionSetEvent {
	private int mCurrentPlayingPosition;
	
	
	public int getCurrentPlayingPosition() {
		return mCurrentPlayingPosition;
	}
	public void setCurrentPlayingPosition(int mCurrentPlayingPosition) {
		this.mCurrentPlayingPosition = mCurrentPlayingPosition;
	}

	

}

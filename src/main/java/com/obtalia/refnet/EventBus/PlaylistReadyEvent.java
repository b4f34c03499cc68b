/*
 * Carries a flag and two strings, local asset data and mobile data, through plain accessors with
 * no checks, so unset strings read as null and the flag reads as false.
 */
package com.obtalia.refnet.EventBus;

public class PlaylistReadyEvent {

	private boolean mIsPlayingAlready;
	private String mLocalAssetData;
	private String mMobileData;

	
	public boolean isIsPlayingAlready() {
		return mIsPlayingAlready;
	}

	public void setIsPlayingAlready(boolean isPlayingAlready) {
		this.mIsPlayingAlready = isPlayingAlready;
	}

	public String getLocalAssetData() {
		return mLocalAssetData;
	}

	public void setLocalAssetData(String localAssetData) {
		mLocalAssetData = localAssetData;
	}

	public String getMobileData() {
		return mMobileData;
	}

	public void setMobileData(String mobileData) {
		mMobileData = mobileData;
	}

}

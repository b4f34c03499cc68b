/*
 * Carries a playing flag and two strings from whoever posts it to its listeners, each set through
 * its setter and read back unchanged. A field that is never set reads as false or null.
 */
package com.obtalia.refnet.event;

/**
 * Event fired when current Playlist is retrieved from server
 */
public class PlaylistReadyEvent {

    private boolean mIsPlayingAlready;
    private String mLocalAssetData;
    private String mMobileData;

    public PlaylistReadyEvent() {
    }

    public boolean isIsPlayingAlready() {
        return mIsPlayingAlready;
    }

    public void setIsPlayingAlready(boolean isPlayingAlready) {
        mIsPlayingAlready = isPlayingAlready;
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

package com.obtalia.refnet.event;

/**
 * Event fired when the current playing position advances to next item in model.RefnetResponse
 * refnetResponse.mCurrentPosition
 */
public class CurrentPlayingPositionNextEvent {

    /**
     * Position in the playlist collection that playback advanced to.
     */
    private int mCurrentPosition;


    /**
     * Index inside the current item's song list.
     */
    private int mSubIndex;

    public CurrentPlayingPositionNextEvent() {
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        mCurrentPosition = currentPosition;
    }

    public int getSubIndex() {
        return mSubIndex;
    }

    public void setSubIndex(int subIndex) {
        mSubIndex = subIndex;
    }
}

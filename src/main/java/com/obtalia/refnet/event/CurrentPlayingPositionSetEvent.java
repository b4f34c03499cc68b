package com.obtalia.refnet.event;

/**
 * Event fired when the current playing position is set to a new value
 */
public class CurrentPlayingPositionSetEvent {

    /**
     * Index into the playlist collection array that playback is set to.
     */
    private int mCurrentPlayingPosition;

    public CurrentPlayingPositionSetEvent() {
    }

    public int getCurrentPlayingPosition() {
        return mCurrentPlayingPosition;
    }

    public void setCurrentPlayingPosition(int currentPlayingPosition) {
        mCurrentPlayingPosition = currentPlayingPosition;
    }
}

package com.obtalia.refnet.event;

/**
 * Event fired upon stopping playing current song
 */
public class StoppedPlayingEvent {

    /**
     * True when the stop is expected to be resumed from rather than final.
     */
    private boolean mIsTemporary;

    public StoppedPlayingEvent() {
    }

    public boolean isTemporary() {
        return mIsTemporary;
    }

    public void setTemporary(boolean temporary) {
        mIsTemporary = temporary;
    }

}

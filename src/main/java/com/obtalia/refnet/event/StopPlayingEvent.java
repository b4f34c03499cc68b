package com.obtalia.refnet.event;

/**
 * Event to stop playing current song
 */
public class StopPlayingEvent {

    /**
     * Carries no data; its type alone is the signal.
     */
    public StopPlayingEvent() {
    }
}

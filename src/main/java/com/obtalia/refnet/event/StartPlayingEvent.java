package com.obtalia.refnet.event;

/**
 * Event to start playing current song
 */
public class StartPlayingEvent {

    /**
     * Carries no data; its type alone is the signal.
     */
    public StartPlayingEvent() {
    }
}

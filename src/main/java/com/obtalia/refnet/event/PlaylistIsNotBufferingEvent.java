package com.obtalia.refnet.event;

/**
 * Event fired when the main track is no longer buffering during playback
 */
public class PlaylistIsNotBufferingEvent {
}

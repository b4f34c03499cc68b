package com.obtalia.refnet.event;

/**
 * Event fired when the main track is buffering during playback
 */
public class PlaylistIsBufferingEvent {
}

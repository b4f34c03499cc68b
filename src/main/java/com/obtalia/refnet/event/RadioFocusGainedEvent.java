package com.obtalia.refnet.event;

/**
 * Event fired when the mic is no longer active (phone call, voice alert, etc) and media can play
 */
public class RadioFocusGainedEvent {
}

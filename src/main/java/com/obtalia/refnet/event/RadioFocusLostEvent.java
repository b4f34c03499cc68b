package com.obtalia.refnet.event;

/**
 * Event fired when the mic is active (phone call, voice alert, etc) and media cannot play
 */
public class RadioFocusLostEvent {
}

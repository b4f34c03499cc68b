package com.obtalia.refnet.event;

/**
 * Event fired when the main activity is no longer being displayed and the application is put into the background
 */
public class AppPausedEvent {
}

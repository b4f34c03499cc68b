package com.obtalia.refnet.event;

/**
 * Event fired when the main activity is displayed again and the application returns to the foreground
 */
public class AppResumedEvent {
}

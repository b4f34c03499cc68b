package com.obtalia.refnet.event;

/**
 * Event fired when a rapid buffer is detected, telling the app of a weak internet connection.
 */
public class WeakConnectionDetectedEvent {
}

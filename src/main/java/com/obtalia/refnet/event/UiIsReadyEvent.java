package com.obtalia.refnet.event;

/**
 * Event fired when the UI is ready
 */
public class UiIsReadyEvent {
}

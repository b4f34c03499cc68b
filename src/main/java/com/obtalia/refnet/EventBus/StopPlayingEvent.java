/*
 * Carries no data; only the class type of an instance conveys anything.
 */
package com.obtalia.refnet.EventBus;

public class StopPlayingEvent {

}

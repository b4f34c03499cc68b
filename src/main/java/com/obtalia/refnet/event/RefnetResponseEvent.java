package com.obtalia.refnet.event;

import com.obtalia.refnet.model.RefnetResponse;

/**
 * Event fired when service for refnet responses starts
 * Provides refnet response to listeners
 */
public class RefnetResponseEvent {

    /**
     * May be null if no response was set before posting.
     */
    private RefnetResponse mResponse;

    public RefnetResponseEvent() {
    }

    public RefnetResponse getResponse() {
        return mResponse;
    }

    public void setResponse(RefnetResponse response) {
        mResponse = response;
    }

}

package com.obtalia.refnet.model;

import com.google.gson.annotations.Expose;

/**
 * Gson model for a slot's image; local is the path of a bundled slot image relative to
 * assets/web/, e.g. "images/slots/a/x.png".
 */
public class Image {

    /**
     * Filled by Gson; null when the JSON has no local field.
     */
    @Expose
    private String local;

    public String getLocal() {
        return local;
    }
}

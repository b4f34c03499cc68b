package com.obtalia.refnet.event;

import com.obtalia.refnet.model.Slot;

import java.util.List;

/**
 * Event fired when the web page sends the now playing slots
 */
public class ReceivedNowPlayingEvent {

    /**
     * Null until setSlots; the list is kept as given, not copied.
     */
    private List<Slot> mSlots;

    public ReceivedNowPlayingEvent() {
    }

    public List<Slot> getSlots() {
        return mSlots;
    }

    public void setSlots(List<Slot> slots) {
        mSlots = slots;
    }
}

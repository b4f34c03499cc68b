/*
 * Keeps the latest slot list from the default EventBus and finds which slot, or which song in a
 * given list, covers now, measured on the shifted clock of getLocalCurrentTimeInGMT.
 * registerReceivers must run on the shared instance before setSlotData can receive events. Until
 * an event with a non-null list arrives, getSlots and getCurrentSlot return null.
 */
package com.obtalia.refnet;

import com.obtalia.refnet.event.ReceivedNowPlayingEvent;
import com.obtalia.refnet.model.Slot;
import com.obtalia.refnet.model.Song;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SlotManager {

    private static SlotManager sInstance;
    private List<Slot> mSlots;

    public static synchronized SlotManager getInstance() {
        if (sInstance == null) {
            sInstance = new SlotManager();
        }
        return sInstance;
    }

    private SlotManager() {
    }

    public void registerReceivers() {
        EventBus.getDefault().register(this);
    }

    public List<Slot> getSlots() {
        return mSlots;
    }

    public Slot getCurrentSlot() {
        return getSlotForTime(getLocalCurrentTimeInGMT());
    }

    /**
     * Returns the first slot in list order that started at or before the given time and ends after
     * it. Slots missing either date are skipped, and null means no slot matched.
     */
    public Slot getSlotForTime(Date currentTime) {
        if (mSlots != null && mSlots.size() >= 1) {
            for (Slot slot : mSlots) {
                Date starts = slot.getStartsDate();
                Date ends = slot.getEndsDate();
                if (starts != null && ends != null) {
                    if( (currentTime.after(starts) || currentTime.equals(starts) ) && currentTime.before(ends)) {
                        return slot;
                    }
                }
            }
        }
        return null;
    }

    public int getCurrentSubSlotIndex(List<Song> songList) {
        if (songList != null && songList.size() >= 1) {

            Date currentTime = getLocalCurrentTimeInGMT();

            int i = 0;

            for (Song song : songList) {
                Date starts = song.getStartsDate();
                // The start moves 5000 ms later and after() is strict, so a song starting at
                // 12:00:00 matches only past 12:00:05.
                starts = new Date(starts.getTime() + 5000);
                Date ends = song.getEndsDate();
                if (ends != null) {
                    if (currentTime.after(starts)) {
                        if (currentTime.before(ends)) {
                            return i;
                        }
                    }
                }
                i++;
            }
        }
        // Also returned for a null or empty list or when no song matches, which looks the same as
        // a match at index 0.
        return 0;
    }

    /**
     * Subtracts the default zone's offset at this instant, daylight saving included. In a zone at
     * UTC-5 the result lies five hours later in epoch time.
     */
    public Date getLocalCurrentTimeInGMT() {
        Date initialDate = new Date();
        long timezoneOffset = TimeZone.getDefault().getOffset(initialDate.getTime());

        return new Date(initialDate.getTime() - timezoneOffset);
    }

    @Subscribe
    public void setSlotData(ReceivedNowPlayingEvent event) {
        // An event with null slots keeps the previous list in place.
        if (event != null && event.getSlots() != null) {
            mSlots = event.getSlots();
        }
    }

}

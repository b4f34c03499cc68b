/*
 * Tests SlotManager's lookups on data built in memory. Slots are loaded through a
 * ReceivedNowPlayingEvent, then getSlotForTime is probed at and just beside the slot edges.
 * getCurrentSubSlotIndex is probed on song lists whose latest start falls either side of five
 * seconds ago. Slot strings are parsed in the device zone here, while song strings are written in
 * UTC.
 */
package com.obtalia.refnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.obtalia.refnet.event.ReceivedNowPlayingEvent;
import com.obtalia.refnet.model.Slot;
import com.obtalia.refnet.model.Song;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class SlotManagerTest extends AppTestBase {

    private static Slot slot(String starts, String ends) {
        Slot slot = new Slot();
        slot.setStarts(starts);
        slot.setEnds(ends);
        return slot;
    }

    private static Song song(long starts, long ends) {
        // Uses Song's own format in UTC, so song times are API-style strings around the current
        // instant.
        SimpleDateFormat utc = new SimpleDateFormat(Song.YYYY_MM_DD_T_HH_MM_SS);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Song song = new Song();
        song.setStarts(utc.format(new Date(starts)));
        song.setEnds(utc.format(new Date(ends)));
        return song;
    }

    @Test
    public void slotStartIsInclusiveAndItsEndExclusive() throws Exception {
        Slot first = slot("2026-01-15T10:00:00", "2026-01-15T10:30:00");
        Slot second = slot("2026-01-15T10:30:00", "2026-01-15T11:00:00");
        ReceivedNowPlayingEvent event = new ReceivedNowPlayingEvent();
        event.setSlots(Arrays.asList(first, second));
        SlotManager.getInstance().setSlotData(event);

        SimpleDateFormat local = new SimpleDateFormat(Slot.YYYY_MM_DD_T_HH_MM_SS);
        SlotManager slots = SlotManager.getInstance();
        assertSame(first, slots.getSlotForTime(local.parse("2026-01-15T10:00:00")));
        // 10:30 is both the first slot's end and the second's start, and it resolves to the second
        // slot.
        assertSame(second, slots.getSlotForTime(local.parse("2026-01-15T10:30:00")));
        // One millisecond before the first start matches no slot.
        assertNull(slots.getSlotForTime(new Date(local.parse("2026-01-15T10:00:00").getTime() - 1)));
        // 11:00 is the last slot's end, so the end is exclusive.
        assertNull(slots.getSlotForTime(local.parse("2026-01-15T11:00:00")));
    }

    @Test
    public void aSongIsCurrentOnlyFiveSecondsAfterItStarts() {
        long now = System.currentTimeMillis();
        SlotManager slots = SlotManager.getInstance();
        // The third song started 3 s ago, under five seconds, so no song is current yet and the
        // result falls back to index 0.
        assertEquals("none current: the first index", 0, slots.getCurrentSubSlotIndex(Arrays.asList(
                song(now - 200000, now - 100000), song(now - 100000, now - 3000), song(now - 3000, now + 100000))));
        // The third song started 10 s ago, past the five-second mark, so index 2 is current.
        assertEquals(2, slots.getCurrentSubSlotIndex(Arrays.asList(
                song(now - 200000, now - 100000), song(now - 100000, now - 10000), song(now - 10000, now + 100000))));
    }
}

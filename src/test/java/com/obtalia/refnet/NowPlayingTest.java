/*
 * Checks how the page's nowPlayingData call fills SlotManager. A full schedule yields eight slots,
 * with the second one current and holding two songs. A call with no argument or with a null
 * argument leaves the slots unset.
 */
package com.obtalia.refnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NowPlayingTest extends AppTestBase {

    @Test
    public void nowPlayingDataIsCachedAsSlots() throws Exception {
        h.launch();
        h.ready();
        assertEquals(8, SlotManager.getInstance().getSlots().size());
        // the stand-in starts one item before the one on air now
        assertSame(SlotManager.getInstance().getSlots().get(1), SlotManager.getInstance().getCurrentSlot());
        assertEquals(2, SlotManager.getInstance().getCurrentSlot().getSongs().size());
    }

    @Test
    public void missingOrNullSlotsAreRefused() throws Exception {
        h.launch();
        h.mesh("mesh://Playlist|nowPlayingData|1|[]");
        h.mesh("mesh://Playlist|nowPlayingData|2|[null]");
        // Null rather than an empty list: neither call stored anything.
        assertNull(SlotManager.getInstance().getSlots());
    }
}

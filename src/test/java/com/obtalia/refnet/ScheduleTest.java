/*
 * Drives the Playlist ready command and checks what reaches the page. While the schedule server
 * runs, a response is kept in RefnetResponseManager and the playlist, with its slot image path, is
 * emitted to Cacher.store. Once the server is stopped, a toast is expected to show the
 * could-not-obtain message, and nothing is stored.
 */
package com.obtalia.refnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScheduleTest extends AppTestBase {

    @Test
    public void readyFetchesTheScheduleAndHandsItToThePage() throws Exception {
        h.launch();
        h.mesh("mesh://Playlist|ready|1|[]");
        assertNotNull(RefnetResponseManager.getInstance().getRefnetResponse());
        assertTrue(h.page().contains("mesh._emit('Cacher.store',[{\"playlist\""));
        // Slashes appear as \/ because JSONObject escapes them when it writes text.
        assertTrue(h.page().contains("\"image\":{\"local\":\"images\\/slots\\/refnet\\/slot.png\"}"));
        // the bundled image index built on resume, relative to the page
        assertTrue(h.page().contains("mesh._emit('Utils.setAssetsIndex',[{\"images\\/slots\\/refnet\\/slot.png\":true}])"));
    }

    @Test
    public void failedFetchShowsAToast() throws Exception {
        h.launch();
        h.server.stop();
        h.mesh("mesh://Playlist|ready|1|[]");
        assertEquals(h.app.getString(R.string.could_not_obtain_refnet_data), ShadowToast.getTextOfLatestToast());
        assertFalse(h.page().contains("Cacher.store"));
    }
}

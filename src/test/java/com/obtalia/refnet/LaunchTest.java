/*
 * Checks start-up: the process runs RefnetApplication, creating MainActivty requests the bundled
 * page, and a finished page load sends the page a ready event marked android and counts one
 * launch.
 */
package com.obtalia.refnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

    @Test
    public void appStartsAndActivityLoadsThePage() {
        assertTrue(h.app instanceof RefnetApplication);
        h.activity = Robolectric.buildActivity(MainActivty.class).create();
        assertEquals(AppHarness.PAGE, shadowOf(h.webView()).getLastLoadedUrl());
    }

    @Test
    public void finishedPageGetsReadyAndALaunchIsCounted() {
        h.launch();
        assertTrue(h.page().contains("mesh._emit('ready',[{"));
        assertTrue(h.page().contains("\"platform\":\"android\""));
        // rateCount defaults to 0 here, so 1 means exactly one launch was counted.
        assertEquals(1, h.app.getSharedPreferences("RefnetPreferences", Context.MODE_PRIVATE).getInt("rateCount", 0));
    }
}

/*
 * Checks when the rate-app prompt reaches the page. Each simulated page finish is counted in the
 * app's private preferences. A play command is expected to emit RateApp.prompt only once that
 * count reaches three, and only once. A reset command is expected to zero both the count and the
 * shown flag.
 */
package com.obtalia.refnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

public class RateTest extends AppTestBase {

    private SharedPreferences prefs() {
        return h.app.getSharedPreferences("RefnetPreferences", Context.MODE_PRIVATE);
    }

    private void pageLoads() {
        // Calls onPageFinished on the client the app installed, as a finished load would, then
        // settles so that posted work runs.
        shadowOf(h.webView()).getWebViewClient().onPageFinished(h.webView(), AppHarness.PAGE);
        h.settle();
    }

    @Test
    public void firstPlayAfterMoreThanTwoLaunchesPromptsOnce() throws Exception {
        h.launch();
        pageLoads();
        h.mesh("mesh://Playlist|play|1|[]");
        // A single page load is too few for a prompt.
        assertFalse(h.page().contains("RateApp.prompt"));

        pageLoads();
        pageLoads();
        assertEquals("the count stops at 3", 3, prefs().getInt("rateCount", 0));
        h.mesh("mesh://Playlist|play|2|[]");
        assertTrue(h.page().contains("mesh._emit('RateApp.prompt',[])"));
        h.mesh("mesh://Playlist|play|3|[]");
        // Equal first and last index means the prompt occurs exactly once, so the third play added
        // no second prompt.
        assertEquals(h.page().indexOf("RateApp.prompt"), h.page().lastIndexOf("RateApp.prompt"));
    }

    @Test
    public void resetStartsTheCountAgain() throws Exception {
        h.launch();
        pageLoads();
        pageLoads();
        h.mesh("mesh://Playlist|play|1|[]");
        h.mesh("mesh://RateApp|reset|2|[]");
        assertEquals(0, prefs().getInt("rateCount", -1));
        assertEquals(0, prefs().getInt("rateHasBeenShown", -1));
    }
}

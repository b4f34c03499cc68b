package com.obtalia.refnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness(1800);
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void appStartsAndActivityLoadsThePage() {
        assertTrue(h.app instanceof RefnetApplication);
        h.activity = Robolectric.buildActivity(MainActivty.class).create();
        assertEquals(AppHarness.PAGE, shadowOf(h.webView()).getLastLoadedUrl());
    }
}

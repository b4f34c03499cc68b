package com.obtalia.refnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        AppTestSupport.hostSetUp();
    }

    @Test
    public void appStartsAndActivityLoadsThePage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RefnetApplication);
        ActivityController<MainActivty> controller = Robolectric.buildActivity(MainActivty.class).create();
        WebView webView = controller.get().findViewById(R.id.web_view);
        assertEquals("file:///android_asset/web/app.html", shadowOf(webView).getLastLoadedUrl());
        controller.start().resume().visible();
    }
}

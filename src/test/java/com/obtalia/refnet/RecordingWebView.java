package com.obtalia.refnet;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's WebView, keeping every URL loaded into it: the calls the app makes into the page.
 * Named in robolectric.properties.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * This is static, so it outlives each WebView and each test. Readers keep their own index into
     * it, as StartApp.report does.
     */
    static final List<String> LOADED = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        LOADED.add(url);
    }
}

/*
 * Exposes an emit entry point to page JavaScript and hands each emitted bridge URL to
 * RefnetWebViewClient.processMeshRequest on the main thread.
 */
package com.obtalia.refnet.webviewcommunication;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

public class MeshInterface {

    private RefnetWebViewClient wvClient;
    private Handler mHandler;

    MeshInterface(RefnetWebViewClient myWebViewClient) {
        wvClient = myWebViewClient;
        mHandler = new Handler(Looper.getMainLooper());
    }

    @JavascriptInterface
    public void emit(final String url) {
        // JavascriptInterface methods run on a WebView background thread, so the call is posted to
        // the main looper, where the client may touch the WebView and start activities.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                wvClient.processMeshRequest(url);
            }
        });
    }
}

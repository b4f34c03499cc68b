package com.obtalia.refnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.obtalia.refnet.webviewcommunication.RefnetJsInterface;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends AppTestBase {

    @Test
    public void guideIsShownUntilDismissed() throws Exception {
        h.launch();
        h.mesh("mesh://Guide|isDismissed|7|[]");
        assertTrue(h.page().endsWith("mesh._callback('7',[null, false])"));
        h.mesh("mesh://Guide|dismiss|8|[]");
        h.mesh("mesh://Guide|isDismissed|9|[]");
        assertTrue(h.page().endsWith("mesh._callback('9',[null, true])"));
    }

    @Test
    public void callbackIdsAndEventNamesAreEscapedForTheJavaScriptString() throws Exception {
        h.launch();
        h.mesh("mesh://Guide|isDismissed|x');alert(1)//|[]");
        String raw = RecordingWebView.LOADED.get(RecordingWebView.LOADED.size() - 1);
        assertEquals("javascript:mesh._callback('x\\u0027\\u0029\\u003balert\\u00281\\u0029\\u002f\\u002f',[null, false])", raw);
        assertTrue(RecordingWebView.LOADED.contains("javascript:mesh._emit('Playlist\\u002eresume',[])"));
    }

    @Test
    public void shareSendsTheTextWithABarInside() throws Exception {
        h.launch();
        h.mesh("mesh://Share|onIntents|3|[{\"text\":\"Now on RefNet | Morning Light\"}]");
        Intent intent = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("Now on RefNet | Morning Light", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithoutATextObjectSharesNothing() throws Exception {
        h.launch();
        h.mesh("mesh://Share|onIntents|3|[]");
        h.mesh("mesh://Share|onIntents|4|[\"text\"]");
        assertNull(shadowOf(h.app).getNextStartedActivity());
    }

    @Test
    public void openBrowserViewsTheLink() throws Exception {
        h.launch();
        h.mesh("mesh://Utils|openBrowser|4|[\"https://webradio.example/\"]");
        Intent intent = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://webradio.example/"), intent.getData());
    }

    @Test
    public void openBrowserWithNoAppForTheLinkShowsAToast() throws Exception {
        h.launch();
        shadowOf(h.app).checkActivities(true);
        h.mesh("mesh://Utils|openBrowser|4|[\"https://webradio.example/\"]");
        assertEquals(h.app.getString(R.string.unable_to_launch_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mailtoLinkBecomesAnEmail() {
        h.launch();
        boolean handled = shadowOf(h.webView()).getWebViewClient().shouldOverrideUrlLoading(h.webView(),
                "mailto:listeners@webradio.example?subject=RefNet&body=Hello");
        assertTrue(handled);
        Intent intent = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("message/rfc822", intent.getType());
        assertArrayEquals(new String[] {"listeners@webradio.example"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("RefNet", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mailtoWithNoMailAppShowsAToast() {
        h.launch();
        shadowOf(h.app).checkActivities(true);
        assertTrue(shadowOf(h.webView()).getWebViewClient().shouldOverrideUrlLoading(h.webView(), "mailto:listeners@webradio.example"));
        assertEquals(h.app.getString(R.string.unable_to_launch_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOutsideTheAppOpenInTheBrowserNotInThePage() {
        h.launch();
        WebViewClient client = shadowOf(h.webView()).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(h.webView(), AppHarness.PAGE + "#schedule"));
        assertTrue(client.shouldOverrideUrlLoading(h.webView(), "https://elsewhere.example/page.html"));
        Intent intent = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://elsewhere.example/page.html"), intent.getData());
    }

    @Test
    public void unknownClassesAndActionsDoNothing() throws Exception {
        h.launch();
        int calls = RecordingWebView.LOADED.size();
        h.mesh("mesh://Playlist|fly|1|[]");
        h.mesh("mesh://Weather|today|2|[]");
        h.mesh("mesh://Utils|closeBrowser|3|[]");
        assertEquals(calls, RecordingWebView.LOADED.size());
        assertNull(shadowOf(h.app).getNextStartedActivity());
    }

    @Test
    public void pauseAndResumeReachThePageAndResumeRebuildsTheImageIndex() {
        h.launch();
        h.activity.pause();
        h.settle();
        assertTrue(h.page().endsWith("mesh._emit('Playlist.pause',[])"));
        h.activity.resume();
        h.settle();
        assertTrue(h.page().endsWith("mesh._emit('Playlist.resume',[])"));
        assertEquals("{\"images\\/slots\\/refnet\\/slot.png\":true}",
                RefnetResponseManager.getInstance().getLocalImageAssetsData());
    }

    @Test
    public void screenViewOtherThanRadioHidesTheCastButton() throws Exception {
        h.launch();
        View castButton = h.activity.get().findViewById(R.id.media_route_button_container);
        castButton.setVisibility(View.VISIBLE);
        h.mesh("mesh://ScreenView|schedule|1|[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, castButton.getVisibility());
    }

    @Test
    public void refnetJsInterfaceShowsItsToast() throws Exception {
        h.launch();
        RefnetJsInterface js = (RefnetJsInterface) shadowOf(h.webView()).getJavascriptInterface(RefnetJsInterface.REFNET_JS_INTERFACE);
        js.showToast();
        assertEquals("Made it!", ShadowToast.getTextOfLatestToast());
    }
}

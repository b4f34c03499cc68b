/*
 * Hosts the WebView that runs the bundled web app and bridges it to native playback and Cast.
 * onCreate configures the WebView with RefnetWebViewClient and the JS interface and registers on
 * the EventBus. When Play Services is available, it also attaches Cast listeners and sets up the
 * route button. Events posted elsewhere fade the Cast button in or out, start AudioService, or
 * update the cached now-playing slots, which startAudioService re-posts. onDestroy removes the
 * registrations made in onCreate and releases the web view client.
 */
package com.obtalia.refnet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obtalia.refnet.event.AppPausedEvent;
import com.obtalia.refnet.event.AppResumedEvent;
import com.obtalia.refnet.event.RadioFocusGainedEvent;
import com.obtalia.refnet.event.RadioFocusLostEvent;
import com.obtalia.refnet.event.ReceivedNowPlayingEvent;
import com.obtalia.refnet.event.StartPlayingEvent;
import com.obtalia.refnet.event.UiIsReadyEvent;
import com.obtalia.refnet.model.Slot;
import com.obtalia.refnet.util.AnalyticsUtil;
import com.obtalia.refnet.webviewcommunication.RefnetJsInterface;
import com.obtalia.refnet.webviewcommunication.RefnetWebViewClient;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class MainActivty extends AppCompatActivity implements CastStateListener  {
    /**
     * The long delay is used for the first appearance after UiIsReadyEvent. The 350 ms delay is
     * used when radio focus returns.
     */
    private static final int CAST_BUTTON_INITIAL_SHOW_DELAY_MILLISECONDS = 3500;
    private static final int CAST_BUTTON_SHOW_DELAY_MILLISECONDS = 350;
    private static final int CAST_BUTTON_SHOW_ANIMATION_DURATION_MILLISECONDS = 160;
    private static final int CAST_BUTTON_HIDE_ANIMATION_DURATION_MILLISECONDS = 100;
    /**
     * Stays null when Play Services is unavailable or getSharedInstance threw. Every Cast-related
     * call in this class checks for null first.
     */
    private CastContext mCastContext;
    private MediaRouteButton mMediaRouteButton;
    private View mMediaRouteButtonContainer;
    private RefnetWebViewClient mRefnetWebViewClient;

    /**
     * Holds the last non-null slot list seen in a ReceivedNowPlayingEvent. It is null until the
     * first one arrives.
     */
    private List<Slot> mSlots;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Fabric.with(this, new Crashlytics());

        // Paired with unregister in onDestroy. The @Subscribe methods below only receive events
        // between these two calls.
        EventBus.getDefault().register(this);
        mMediaRouteButton = findViewById(R.id.media_route_button);
        mMediaRouteButtonContainer = findViewById(R.id.media_route_button_container);

        WebView webview = findViewById(R.id.web_view);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccessFromFileURLs(true);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webview.getSettings().setDomStorageEnabled(true);

        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Copies page console output to logcat with its line number and source. Returning
                // true marks the message as handled by this client.
                String message = consoleMessage.message() + " ------ From line " +
                        consoleMessage.lineNumber() + " of " +
                        consoleMessage.sourceId();
                Log.d("__MeshCore", message);
                return true;
            }
        });

        // Kept in a field so onDestroy can call release on it. It is assigned on every onCreate,
        // so that call never sees null.
        mRefnetWebViewClient = new RefnetWebViewClient(webview, this);

        webview.setWebViewClient(mRefnetWebViewClient);
        // Scripts in the page reach RefnetJsInterface under the name held in REFNET_JS_INTERFACE.
        webview.addJavascriptInterface(new RefnetJsInterface(this), RefnetJsInterface.REFNET_JS_INTERFACE);

        // Remote WebView debugging needs API 19 or later. It is enabled only when the app is built
        // debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
            { WebView.setWebContentsDebuggingEnabled(true); }
        }
        // The file access settings above let this local page load other file URLs.
        webview.loadUrl("file:///android_asset/web/app.html");

        // Tracks the screen view only on a fresh start, not when the activity is recreated from
        // saved state, for example after rotation.
        if (savedInstanceState == null) {
            AnalyticsUtil.trackScreenView(this, "radio", null);
        }

        // Google Play Services check
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // getSharedInstance can throw. The exception is logged and mCastContext stays null,
            // which switches off all Cast features.
            try {
                mCastContext = CastContext.getSharedInstance(this);
            } catch (Exception e) {
                Timber.d(e);
            }
        }

        if (mCastContext != null) {
            mCastContext.addCastStateListener(this);
            mCastContext.getSessionManager()
                    .addSessionManagerListener(mSessionManagerListener, CastSession.class);
            CastButtonFactory.setUpMediaRouteButton(this, mMediaRouteButton);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playlist turns this event into a Playlist.pause call in the page. AppResumedEvent below
        // becomes Playlist.resume.
        EventBus.getDefault().post(new AppPausedEvent());
    }

    @Override
    public void onResume () {
        super.onResume();
        EventBus.getDefault().post(new AppResumedEvent());

        AppEventsLogger.activateApp(getApplication());

        // Rebuilds the asset index on each resume. RefnetResponseManager later sends it as the
        // local asset data of PlaylistReadyEvent, and Playlist drops that event while the data is
        // null or empty.
        RefnetResponseManager.getInstance().buildLocalAssetsResources();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        if (mCastContext != null) {
            mCastContext.removeCastStateListener(this);
            mCastContext.getSessionManager()
                    .removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }

        mRefnetWebViewClient.release();
    }

    @Override
    public void onCastStateChanged(int newState) {
    }

    @Subscribe
    public void onEvent(RadioFocusGainedEvent event) {
        if (mCastContext != null) {
            showCastButton(CAST_BUTTON_SHOW_DELAY_MILLISECONDS);
        }
    }

    @Subscribe
    public void onEvent(RadioFocusLostEvent event) {
        hideCastButton();
    }

    @Subscribe
    public void onEvent(UiIsReadyEvent event) {
        if (mCastContext != null) {
            showCastButton(CAST_BUTTON_INITIAL_SHOW_DELAY_MILLISECONDS);
        }
    }

    @Subscribe
    public void onEvent(StartPlayingEvent event) {
        // StartPlayingEvent is posted by Playlist when the page sends the play action.
        startAudioService(true);
    }

    /**
     * Only a successful session start triggers playback. Ended or failed sessions route to
     * onApplicationDisconnected, and the remaining callbacks are empty.
     */
    private SessionManagerListener<CastSession> mSessionManagerListener =
        new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {

            }

            @Override
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }

            private void onApplicationConnected(CastSession castSession) {
                Timber.d("onApplicationConnected()");
                startAudioService(true);
            }

            private void onApplicationDisconnected() {
            }
        };


    /**
     * A hidden container is first made visible at alpha 0 so the fade starts from transparent.
     * setListener(null) clears the hide listener on the shared animator, so a previous hide cannot
     * set the view GONE after this fade. For example, UiIsReadyEvent gives a 3500 ms wait, then a
     * 160 ms fade to fully opaque.
     */
    private void showCastButton(int delayMilliseconds) {
        if (mMediaRouteButtonContainer.getVisibility() != View.VISIBLE) {
            mMediaRouteButtonContainer.setAlpha(0);
            mMediaRouteButtonContainer.setVisibility(View.VISIBLE);
        }
        mMediaRouteButtonContainer.animate()
                .setListener(null)
                .setStartDelay(delayMilliseconds)
                .setDuration(CAST_BUTTON_SHOW_ANIMATION_DURATION_MILLISECONDS)
                .alpha(1);
    }

    /**
     * Fades out immediately over 100 ms and sets the view GONE when the animation ends.
     * showCastButton then sees it as not visible and resets alpha before fading in again.
     */
    private void hideCastButton() {
        mMediaRouteButtonContainer.animate()
                .setStartDelay(/* startDelay= */ 0)
                .setDuration(CAST_BUTTON_HIDE_ANIMATION_DURATION_MILLISECONDS)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mMediaRouteButtonContainer.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Every call, whether from StartPlayingEvent or a started Cast session, starts AudioService
     * with EXTRA_PLAY set to the given flag.
     */
    private void startAudioService(boolean play) {
        Intent intent = new Intent(this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_PLAY, play);

        // On API 26 and later this starts a foreground service, which must then promote itself to
        // the foreground. Older versions fall back to a plain startService.
        ContextCompat.startForegroundService(this, intent);

        // Re-broadcast the last known now playing slots.
        ReceivedNowPlayingEvent event = new ReceivedNowPlayingEvent();
        // The activity's own handler also receives this event. If nothing was cached yet, the
        // empty list is posted and then stored, so mSlots becomes an empty list rather than null.
        event.setSlots(mSlots == null ? new ArrayList<Slot>() : mSlots);

        EventBus.getDefault().post(event);
    }

    @Subscribe
    public void onEvent(ReceivedNowPlayingEvent event) {
        // An event with null slots leaves the previous list in place. An empty list does replace
        // it.
        if (event != null && event.getSlots() != null) {
            mSlots = event.getSlots();
        }
    }
}

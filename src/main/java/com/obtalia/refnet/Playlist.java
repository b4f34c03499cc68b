/*
 * executeAction dispatches action names from the page. It posts events such as StartPlayingEvent
 * on the main thread, schedules or cancels timers, and sends now-playing data. Subscriber methods
 * run the other way, turning EventBus events into callMesh calls on RefnetWebViewClient. The
 * constructor registers on the EventBus, and release must be called to unregister. The context is
 * held weakly and is read only by the timer actions.
 */
package com.obtalia.refnet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obtalia.refnet.event.AppPausedEvent;
import com.obtalia.refnet.event.AppResumedEvent;
import com.obtalia.refnet.event.CurrentPlayingPositionNextEvent;
import com.obtalia.refnet.event.CurrentPlayingPositionSetEvent;
import com.obtalia.refnet.event.PlaylistIsBufferingEvent;
import com.obtalia.refnet.event.PlaylistIsNotBufferingEvent;
import com.obtalia.refnet.event.PlaylistReadyEvent;
import com.obtalia.refnet.event.ReceivedNowPlayingEvent;
import com.obtalia.refnet.event.StartPlayingEvent;
import com.obtalia.refnet.event.StopPlayingEvent;
import com.obtalia.refnet.event.StoppedPlayingEvent;
import com.obtalia.refnet.event.UiIsReadyEvent;
import com.obtalia.refnet.model.Slot;
import com.obtalia.refnet.notification.TimerAlarmScheduler;
import com.obtalia.refnet.webviewcommunication.RefnetWebViewClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * Handles playlist actions coming from the web view and relays playlist events back to it.
 */
public class Playlist {

    /**
     * Weak so this object does not keep the context alive. get() may return null once the context
     * is collected, and the timer actions pass that result directly to TimerAlarmScheduler.
     */
    private WeakReference<Context> mContextWeakReference;
    private RefnetWebViewClient webViewClient;

    public Playlist(RefnetWebViewClient webViewClient, Context contextToSet) {
        this.webViewClient = webViewClient;
        mContextWeakReference = new WeakReference<>(contextToSet);

        // Paired with release(). Without that call, the EventBus keeps this instance subscribed
        // and calling into webViewClient.
        EventBus.getDefault().register(this);
    }

    public void release() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * @param action          The action to execute.
     * @param args            JSONArray of arguments for the action.
     * @return True if the action was valid, false if not.
     */
    public boolean executeAction(String action, JSONArray args) {
        // ready sends an empty assets index to the page, then posts UiIsReadyEvent.
        // RefnetResponseManager reacts by reloading data, and MainActivty shows the Cast button.
        if ("ready".equals(action)) {
            LogThis("Testing Call FOR THIS!!!", null);
            webViewClient.callMesh("Utils.setAssetsIndex", "{}");
            sendEventOnUI(new UiIsReadyEvent());
            return true;
        } else if ("play".equals(action)) {
            LogThis("Playing...", null);
            sendEventOnUI(new StartPlayingEvent());

            // The rating prompt is checked only after the play event has been queued. The event
            // itself is delivered later on the main thread.
            if (webViewClient.checkRatePrompt()) {
                webViewClient.callMesh("RateApp.prompt");
            }

            return true;
        } else if ("stop".equals(action)) {
            sendEventOnUI(new StopPlayingEvent());

            return true;
        } else if ("map".equals(action)) {
            // map and onPlaying are accepted and return true, but they do nothing.
            return true;
        } else if ("nowPlayingData".equals(action)) {
            return sendNowPlayingDataToService(args);
        } else if ("onPlaying".equals(action)) {
            return true;
        } else if ("startTimer".equals(action)) {
            TimerAlarmScheduler scheduler = new TimerAlarmScheduler(mContextWeakReference.get());
            try {
                // args[0] must be an integer. If it is missing or not numeric, getInt throws
                // JSONException, which is logged and the action reports false.
                scheduler.scheduleTimer(args.getInt(0));
            } catch (JSONException e) {
                Crashlytics.logException(e);
                return false;
            }

            return true;
        } else if ("cancelTimer".equals(action)) {
            new TimerAlarmScheduler(mContextWeakReference.get()).cancelTimer();
            return true;
        }

        // Unknown action names return false.
        return false;
    }

    /**
     * Sticky, so the last PlaylistReadyEvent is also delivered when this instance registers after
     * it was posted. The event is skipped when the local asset data is null or empty, or the
     * mobile data is null. Otherwise the assets index is sent before the mobile data reaches
     * Cacher.store.
     */
    @Subscribe(sticky = true)
    public void playlistReady(PlaylistReadyEvent event) {
        if(event.getLocalAssetData() == null ||
                event.getLocalAssetData().equalsIgnoreCase("")) {
            return;
        } else if(event.getMobileData() == null) {
            return;
        }

        LogThis("Playlist is ready...", null);
        localAssetsReady(event.getLocalAssetData());

        webViewClient.callMesh("Cacher.store", event.getMobileData());
    }

    @Subscribe
    public void playlistIsPlayingPosition(CurrentPlayingPositionSetEvent event) {
        // Setting a position puts the page in its buffering state, the same call as
        // PlaylistIsBufferingEvent.
        webViewClient.callMesh("Playlist.buffering");
    }

    @Subscribe
    public void notBuffering(PlaylistIsNotBufferingEvent event) {
        webViewClient.callMesh("Playlist.notBuffering");
    }

    @Subscribe
    public void buffering(PlaylistIsBufferingEvent event) {
        webViewClient.callMesh("Playlist.buffering");
    }

    @Subscribe
    public void playlistStopped(StoppedPlayingEvent event) {
        webViewClient.callMesh("Playlist.stopped");
    }

    @Subscribe
    public void appPaused(AppPausedEvent event) {
        webViewClient.callMesh("Playlist.pause");
    }

    @Subscribe
    public void appResumed(AppResumedEvent event) {
        webViewClient.callMesh("Playlist.resume");
    }

    @Subscribe
    public void nextIsPlaying(CurrentPlayingPositionNextEvent event) {
        // Position and sub-index are sent as decimal strings. For example, position 3 with
        // sub-index 0 becomes Playlist.next with "3" and "0".
        String index = Integer.toString(event.getCurrentPosition());
        String subIndex = Integer.toString(event.getSubIndex());

        LogThis("Playlist.next: [" + index + "," + subIndex + "]", null);

        webViewClient.callMesh("Playlist.next", index, subIndex);
    }

    public void localAssetsReady(String assetsJSON) {
        LogThis("Local Assets Ready", null);
        webViewClient.callMesh("Utils.setAssetsIndex", assetsJSON);
    }

    private void sendMessageToCacher(String key, String executeStr, String param, Boolean flag) {
        String jsMessage = key + "." + executeStr + "(" + param + "," + flag + ");";
        LogThis("Send Message: " + jsMessage, null);
    }

    /**
     * Expects args[0] to be a JSON array of slots, which Gson parses from its string form. It
     * returns false for missing args or a JSONException. A JSON null in args[0] becomes the string
     * "null", which Gson parses to null, so that case also returns false. On success, a
     * ReceivedNowPlayingEvent is posted on the main thread.
     */
    private boolean sendNowPlayingDataToService(JSONArray args) {
        if (args == null || args.length() < 1) {
            return false;
        }

        List<Slot> slots;
        try {
            Gson gson = new GsonBuilder().create();
            Type listType = new TypeToken<ArrayList<Slot>>() {}.getType();
            slots = gson.fromJson(args.get(0).toString(), listType);
        } catch(JSONException e){
            Crashlytics.logException(e);
            return false;
        }

        if (slots == null) {
            return false;
        }

        ReceivedNowPlayingEvent event = new ReceivedNowPlayingEvent();
        event.setSlots(slots);
        sendEventOnUI(event);

        return true;
    }

    // ------------------------------UTIL METHODS-------------------------------

    private void sendEventOnUI(final Object event) {
        // Each call posts through a new Handler on the main looper, so subscribers run on the UI
        // thread whatever thread the caller is on. Delivery therefore happens after executeAction
        // has already returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }

    private void LogThis(String logThis, Object logObject) {
        Timber.d("__MeshPlaylist | " + logThis);
    }
}

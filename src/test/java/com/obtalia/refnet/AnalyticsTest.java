/*
 * Checks that one listening session (play, a buffering update, the item finishing, stop and a
 * screen change) reaches both Firebase Analytics and Mixpanel with the expected event names and
 * episode titles. Robolectric shadows replace the two trackers' logging methods and append a
 * one-line summary of each call to static lists. The test clears those lists first and compares
 * them in order at the end. The lists are static because Robolectric creates the shadow instances
 * itself, so the test can reach what they record only through class state.
 */
package com.obtalia.refnet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.obtalia.refnet.model.Slot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * instrumentedPackages makes Robolectric load the two libraries' classes so that these shadows can
 * take over their methods.
 */
@Config(shadows = {AnalyticsTest.RecordingFirebase.class, AnalyticsTest.RecordingMixpanel.class},
        instrumentedPackages = {"com.google.firebase.analytics", "com.mixpanel.android.mpmetrics"})
public class AnalyticsTest extends AppTestBase {
    static final List<String> FIREBASE = new ArrayList<>();
    static final List<String> MIXPANEL = new ArrayList<>();

    /** The analytics back ends are not rebuilt: these keep what the app hands them. */
    @Implements(value = FirebaseAnalytics.class, isInAndroidSdk = false)
    public static class RecordingFirebase {
        @Implementation
        public void logEvent(String name, Bundle params) {
            // Only episode_title is kept, so an event without it is recorded as its name followed
            // by "null".
            FIREBASE.add(name + " " + params.getString("episode_title"));
        }

        @Implementation
        public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
            FIREBASE.add("screen " + screenName);
        }
    }

    @Implements(value = MixpanelAPI.class, isInAndroidSdk = false)
    public static class RecordingMixpanel {
        @Implementation
        public void trackMap(String eventName, Map<String, Object> properties) {
            // Screen views carry "Screen Name" and episode events carry "Episode Title", and
            // whichever is present is recorded, e.g. "Screen View radio".
            Object name = properties.containsKey("Screen Name") ? properties.get("Screen Name") : properties.get("Episode Title");
            MIXPANEL.add(eventName + " " + name);
        }
    }

    @Test
    public void playBufferingNextStopAndScreenViewsReachBothTrackers() throws Exception {
        // The lists are static, so they would otherwise carry calls over from earlier tests.
        FIREBASE.clear();
        MIXPANEL.clear();
        h.play();
        Slot slot = SlotManager.getInstance().getCurrentSlot();
        String episode = slot.getResourceTitle();
        // A 0% update counts as buffering. Firebase expects an event for it and Mixpanel expects
        // none.
        h.audio.get().onBufferingUpdate(h.player(), 0);
        h.settle();
        // Simulates the item reaching its end, which both trackers must record as a finished
        // episode.
        shadowOf(h.player()).invokeCompletionListener();
        h.settle();
        h.mesh("mesh://Playlist|stop|4|[]");
        h.mesh("mesh://ScreenView|schedule|5|[]");

        // "screen radio" comes before play even though the page never sends a ScreenView call for
        // radio.
        assertEquals(Arrays.asList("screen radio", "play " + episode, "buffering " + episode,
                "episode_finished " + episode, "stop " + episode, "screen schedule"), FIREBASE);
        // Mixpanel expects the same sequence without the buffering event, under capitalised names.
        assertEquals(Arrays.asList("Screen View radio", "Play " + episode, "Episode Finished " + episode,
                "Stop " + episode, "Screen View schedule"), MIXPANEL);
    }
}

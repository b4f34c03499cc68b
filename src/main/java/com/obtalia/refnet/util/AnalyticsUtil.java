/*
 * Static helpers that send playback and screen events to Firebase Analytics and, except for
 * buffering, to the Mixpanel instance held by RefnetApplication. The play, stop and
 * episode-finished methods share one shape. They shift the slot dates by the device zone offset,
 * derive the weekday and HH:mm strings from the shifted dates, and fill a Firebase Bundle and a
 * Mixpanel property map with the same values under each service's own key names. Buffering sends
 * only the title, organization, host and type fields, and the share, review and notification
 * methods do nothing.
 */
package com.obtalia.refnet.util;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obtalia.refnet.RefnetApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * This class helps send analytics to both Mixpanel and Firebase Analytics.
 */
public class AnalyticsUtil {

    /**
     * Both formatters take the default time zone at class load and format the already shifted
     * dates. Locale.US keeps weekday names in English, such as "Monday", whatever the device
     * language.
     */
    private static final SimpleDateFormat WEEKDAY_FORMAT = new SimpleDateFormat("EEEE", Locale.US);
    /**
     * HH is the 24-hour field, so an afternoon time comes out as "13:05" rather than "1:05".
     */
    private static final SimpleDateFormat HOUR_MINUTE_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);

    // Mixpanel event actions
    private static final String MIXPANEL_EVENT_SCREEN_VIEW = "Screen View";
    /**
     * Mixpanel names use title case with spaces, while the Firebase names below are lower case
     * with underscores; changing one set does not change the other.
     */
    private static final String MIXPANEL_EVENT_PLAY = "Play";
    private static final String MIXPANEL_EVENT_STOP = "Stop";
    private static final String MIXPANEL_EVENT_EPISODE_FINISHED = "Episode Finished";
    private static final String MIXPANEL_EVENT_BUFFERING = "Buffering";

    // Firebase analytics event actions
    private static final String FIREBASE_EVENT_PLAY = "play";
    private static final String FIREBASE_EVENT_STOP = "stop";
    private static final String FIREBASE_EVENT_EPISODE_FINISHED = "episode_finished";
    private static final String FIREBASE_EVENT_BUFFERING = "buffering";

    // Mixpanel shared event properties
    private static final String MIXPANEL_EVENT_PROPERTY_SCREEN_NAME = "Screen Name";
    private static final String MIXPANEL_EVENT_PROPERTY_EPISODE_TITLE = "Episode Title";
    private static final String MIXPANEL_EVENT_PROPERTY_SHOW_TITLE = "Show Title";
    private static final String MIXPANEL_EVENT_PROPERTY_ORGANIZATION = "Organization";
    private static final String MIXPANEL_EVENT_PROPERTY_EPISODE_HOST = "Host";
    private static final String MIXPANEL_EVENT_PROPERTY_DAY_OF_WEEK = "Day of Week";
    private static final String MIXPANEL_EVENT_PROPERTY_SLOT_START_TIME = "Slot Start Time";
    private static final String MIXPANEL_EVENT_PROPERTY_SLOT_END_TIME = "Slot End Time";
    /**
     * Filled from the slot type string passed by the caller.
     */
    private static final String MIXPANEL_EVENT_PROPERTY_EPISODE_TYPE =  "Type";
    private static final String MIXPANEL_EVENT_PROPERTY_EPISODE_TOTAL_DURATION_SECONDS = "Episode Total Duration (Seconds)";
    private static final String MIXPANEL_EVENT_PROPERTY_EPISODE_PLAY_DURATION_SECONDS = "Episode Play Duration (Seconds)";
    /**
     * Continuous play duration is set only by trackStop; trackEpisodeFinished sends the total and
     * play durations without it.
     */
    private static final String MIXPANEL_EVENT_PROPERTY_CONTINUOUS_PLAY_DURATION_SECONDS = "Continuous Play Duration (Seconds)";

    // Firebase analytics shared event properties
    private static final String FIREBASE_EVENT_PROPERTY_EPISODE_TITLE = "episode_title";
    private static final String FIREBASE_EVENT_PROPERTY_SHOW_TITLE = "show_title";
    private static final String FIREBASE_EVENT_PROPERTY_ORGANIZATION = "organization";
    private static final String FIREBASE_EVENT_PROPERTY_EPISODE_HOST = "host";
    private static final String FIREBASE_EVENT_PROPERTY_DAY_OF_WEEK = "day_of_week";
    private static final String FIREBASE_EVENT_PROPERTY_SLOT_START_TIME = "slot_start_time";
    private static final String FIREBASE_EVENT_PROPERTY_SLOT_END_TIME = "slot_end_time";
    /**
     * Firebase counterpart of the Mixpanel "Type" key; both receive the same value.
     */
    private static final String FIREBASE_EVENT_PROPERTY_EPISODE_TYPE =  "type";
    private static final String FIREBASE_EVENT_PROPERTY_EPISODE_TOTAL_DURATION_SECONDS = "episode_total_duration_seconds";
    private static final String FIREBASE_EVENT_PROPERTY_EPISODE_PLAY_DURATION_SECONDS = "episode_play_duration_seconds";
    private static final String FIREBASE_EVENT_PROPERTY_CONTINUOUS_PLAY_DURATION_SECONDS = "continuous_play_duration_seconds";

    // Mixpanel People partial Properties
    public static final String MIXPANEL_PEOPLE_PROPERTY_LAUNCH_COUNT = "Launch Count";

    /**
     * Private so the class cannot be instantiated; every method is static.
     */
    private AnalyticsUtil() {}

    /**
     * Both dates must be non-null, because getLocalTimeFromGmt calls getTime on them. Null show
     * title, organization or host values are put into the Bundle and the map as null.
     */
    public static void trackPlay(String episodeTitle,
                                 @Nullable String showTitle,
                                 @Nullable String organization,
                                 @Nullable String host,
                                 String type,
                                 Date slotStartTime,
                                 Date slotEndTime) {
        Timber.d("trackPlay");
        // Both shifted dates are computed once and formatted separately for each service, so
        // Firebase and Mixpanel receive identical strings.
        Date localSlotStartTime = getLocalTimeFromGmt(slotStartTime);
        Date localSlotEndTime = getLocalTimeFromGmt(slotEndTime);

        // Firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString(FIREBASE_EVENT_PROPERTY_EPISODE_TITLE, episodeTitle);
        bundle.putString(FIREBASE_EVENT_PROPERTY_SHOW_TITLE, showTitle);
        bundle.putString(FIREBASE_EVENT_PROPERTY_ORGANIZATION, organization);
        bundle.putString(FIREBASE_EVENT_PROPERTY_EPISODE_HOST, host);
        bundle.putString(FIREBASE_EVENT_PROPERTY_EPISODE_TYPE, type);
        // The weekday comes from the slot start, so a slot running past midnight is labelled with
        // the day it began.
        bundle.putString(FIREBASE_EVENT_PROPERTY_DAY_OF_WEEK, WEEKDAY_FORMAT.format(localSlotStartTime));
        bundle.putString(FIREBASE_EVENT_PROPERTY_SLOT_START_TIME, HOUR_MINUTE_FORMAT.format(localSlotStartTime));
        bundle.putString(FIREBASE_EVENT_PROPERTY_SLOT_END_TIME, HOUR_MINUTE_FORMAT.format(localSlotEndTime));

        getFirebaseAnalyticsInstance().logEvent(FIREBASE_EVENT_PLAY, bundle);

        // Mixpanel
        HashMap<String, Object> mixpanelEventProperties = new HashMap<>();
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_EPISODE_TITLE, episodeTitle);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_SHOW_TITLE, showTitle);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_ORGANIZATION, organization);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_EPISODE_HOST, host);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_EPISODE_TYPE, type);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_DAY_OF_WEEK, WEEKDAY_FORMAT.format(localSlotStartTime));
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_SLOT_START_TIME, HOUR_MINUTE_FORMAT.format(localSlotStartTime));
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_SLOT_END_TIME, HOUR_MINUTE_FORMAT.format(localSlotEndTime));

        // Mixpanel is reached through the application singleton, so RefnetApplication must already
        // be created when any track method runs.
        RefnetApplication.getInstance().getMixpanelInstance().trackMap(MIXPANEL_EVENT_PLAY, mixpanelEventProperties);
    }

    /**
     * Adds three caller-computed durations to the play fields. From AnalyticsTrackingEventHandler
     * these are the slot length, the play time clipped to the slot, and the raw time since play
     * started.
     */
    public static void trackStop(String episodeTitle,
                           @Nullable String showTitle,
                           @Nullable String organization,
                           @Nullable String host,
                           String type,
                           int episodeTotalDurationSeconds,
                           int episodePlayDurationSeconds,
                           int continuousPlayDurationSeconds,
                                 Date slotStartTime,
                                 Date slotEndTime) {
        Timber.d("trackStop");
        // Same shift as in trackPlay; the stop time itself is not sent, only the slot's start and
        // end and the durations.
        Date localSlotStartTime = getLocalTimeFromGmt(slotStartTime);
        Date localSlotEndTime = getLocalTimeFromGmt(slotEndTime);

        // Firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString(FIREBASE_EVENT_PROPERTY_EPISODE_TITLE, episodeTitle);
        bundle.putString(FIREBASE_EVENT_PROPERTY_SHOW_TITLE, showTitle);
        bundle.putString(FIREBASE_EVENT_PROPERTY_ORGANIZATION, organization);
        bundle.putString(FIREBASE_EVENT_PROPERTY_EPISODE_HOST, host);
        bundle.putString(FIREBASE_EVENT_PROPERTY_EPISODE_TYPE, type);
        bundle.putString(FIREBASE_EVENT_PROPERTY_DAY_OF_WEEK, WEEKDAY_FORMAT.format(localSlotStartTime));
        bundle.putString(FIREBASE_EVENT_PROPERTY_SLOT_START_TIME, HOUR_MINUTE_FORMAT.format(localSlotStartTime));
        bundle.putString(FIREBASE_EVENT_PROPERTY_SLOT_END_TIME, HOUR_MINUTE_FORMAT.format(localSlotEndTime));
        // putInt stores the durations as numbers, unlike the string fields above.
        bundle.putInt(FIREBASE_EVENT_PROPERTY_EPISODE_TOTAL_DURATION_SECONDS, episodeTotalDurationSeconds);
        bundle.putInt(FIREBASE_EVENT_PROPERTY_EPISODE_PLAY_DURATION_SECONDS, episodePlayDurationSeconds);
        bundle.putInt(FIREBASE_EVENT_PROPERTY_CONTINUOUS_PLAY_DURATION_SECONDS, continuousPlayDurationSeconds);

        getFirebaseAnalyticsInstance().logEvent(FIREBASE_EVENT_STOP, bundle);

        // Mixpanel
        HashMap<String, Object> mixpanelEventProperties = new HashMap<>();
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_EPISODE_TITLE, episodeTitle);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_SHOW_TITLE, showTitle);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_ORGANIZATION, organization);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_EPISODE_HOST, host);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_EPISODE_TYPE, type);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_DAY_OF_WEEK, WEEKDAY_FORMAT.format(localSlotStartTime));
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_SLOT_START_TIME, HOUR_MINUTE_FORMAT.format(localSlotStartTime));
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_SLOT_END_TIME, HOUR_MINUTE_FORMAT.format(localSlotEndTime));
        // The int durations are autoboxed to Integer when put into the map.
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_EPISODE_TOTAL_DURATION_SECONDS, episodeTotalDurationSeconds);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_EPISODE_PLAY_DURATION_SECONDS, episodePlayDurationSeconds);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_CONTINUOUS_PLAY_DURATION_SECONDS, continuousPlayDurationSeconds);

        RefnetApplication.getInstance().getMixpanelInstance().trackMap(MIXPANEL_EVENT_STOP, mixpanelEventProperties);
    }

    /**
     * Same fields as trackStop except the continuous play duration, which is not sent here.
     */
    public static void trackEpisodeFinished(String episodeTitle,
                                            @Nullable String showTitle,
                                            @Nullable String organization,
                                            @Nullable String host,
                                            String type,
                                            int episodeTotalDurationSeconds,
                                            int episodePlayDurationSeconds,
                                            Date slotStartTime,
                                            Date slotEndTime) {
        Timber.d("trackEpisodeFinished");
        // Shifted the same way as in trackPlay and trackStop, so all three events label a slot
        // with the same weekday and times.
        Date localSlotStartTime = getLocalTimeFromGmt(slotStartTime);
        Date localSlotEndTime = getLocalTimeFromGmt(slotEndTime);

        // Firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString(FIREBASE_EVENT_PROPERTY_EPISODE_TITLE, episodeTitle);
        bundle.putString(FIREBASE_EVENT_PROPERTY_SHOW_TITLE, showTitle);
        bundle.putString(FIREBASE_EVENT_PROPERTY_ORGANIZATION, organization);
        bundle.putString(FIREBASE_EVENT_PROPERTY_EPISODE_HOST, host);
        bundle.putString(FIREBASE_EVENT_PROPERTY_EPISODE_TYPE, type);
        bundle.putString(FIREBASE_EVENT_PROPERTY_DAY_OF_WEEK, WEEKDAY_FORMAT.format(localSlotStartTime));
        bundle.putString(FIREBASE_EVENT_PROPERTY_SLOT_START_TIME, HOUR_MINUTE_FORMAT.format(localSlotStartTime));
        bundle.putString(FIREBASE_EVENT_PROPERTY_SLOT_END_TIME, HOUR_MINUTE_FORMAT.format(localSlotEndTime));
        bundle.putInt(FIREBASE_EVENT_PROPERTY_EPISODE_TOTAL_DURATION_SECONDS, episodeTotalDurationSeconds);
        bundle.putInt(FIREBASE_EVENT_PROPERTY_EPISODE_PLAY_DURATION_SECONDS, episodePlayDurationSeconds);

        getFirebaseAnalyticsInstance().logEvent(FIREBASE_EVENT_EPISODE_FINISHED, bundle);

        // Mixpanel
        HashMap<String, Object> mixpanelEventProperties = new HashMap<>();
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_EPISODE_TITLE, episodeTitle);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_SHOW_TITLE, showTitle);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_ORGANIZATION, organization);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_EPISODE_HOST, host);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_EPISODE_TYPE, type);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_DAY_OF_WEEK, WEEKDAY_FORMAT.format(localSlotStartTime));
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_SLOT_START_TIME, HOUR_MINUTE_FORMAT.format(localSlotStartTime));
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_SLOT_END_TIME, HOUR_MINUTE_FORMAT.format(localSlotEndTime));
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_EPISODE_TOTAL_DURATION_SECONDS, episodeTotalDurationSeconds);
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_EPISODE_PLAY_DURATION_SECONDS, episodePlayDurationSeconds);

        RefnetApplication.getInstance().getMixpanelInstance().trackMap(MIXPANEL_EVENT_EPISODE_FINISHED, mixpanelEventProperties);
    }

    /**
     * Firebase receives the activity, name and class, while Mixpanel gets a "Screen View" event
     * carrying only the screen name; screenClass is not sent to Mixpanel.
     */
    public static void trackScreenView(Activity activity,
                                       String screenName,
                                       String screenClass) {
        Timber.d("trackScreenView");
        // Firebase analytics
        getFirebaseAnalyticsInstance().setCurrentScreen(activity, screenName, screenClass);

        // Mixpanel
        HashMap<String, Object> mixpanelEventProperties = new HashMap<>();
        mixpanelEventProperties.put(MIXPANEL_EVENT_PROPERTY_SCREEN_NAME, screenName);
        RefnetApplication.getInstance().getMixpanelInstance().trackMap(MIXPANEL_EVENT_SCREEN_VIEW, mixpanelEventProperties);
    }

    /**
     * Takes no slot dates, so no time shift or formatting happens, and the event goes only to
     * Firebase.
     */
    public static void trackPlaylistBuffering(String episodeTitle,
                                      @Nullable String showTitle,
                                      @Nullable String organization,
                                      @Nullable String host,
                                      String type) {
        Timber.d("trackPlaylistBuffering");

        // Firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString(FIREBASE_EVENT_PROPERTY_EPISODE_TITLE, episodeTitle);
        bundle.putString(FIREBASE_EVENT_PROPERTY_SHOW_TITLE, showTitle);
        bundle.putString(FIREBASE_EVENT_PROPERTY_ORGANIZATION, organization);
        bundle.putString(FIREBASE_EVENT_PROPERTY_EPISODE_HOST, host);
        bundle.putString(FIREBASE_EVENT_PROPERTY_EPISODE_TYPE, type);

        // There is no Mixpanel call after this, so MIXPANEL_EVENT_BUFFERING is never sent from
        // here.
        getFirebaseAnalyticsInstance().logEvent(FIREBASE_EVENT_BUFFERING, bundle);
    }

    /**
     * This and the four notification and review methods below have empty bodies, so calling them
     * records nothing.
     */
    public static void trackShare() {

    }

    public static void trackReview() {

    }

    public static void trackNotificationReceived() {

    }

    public static void trackNotificationViewed() {

    }

    public static void trackNotificationClicked() {

    }

    /**
     * Looks the instance up from the application context on each call instead of holding it in a
     * field.
     */
    private static FirebaseAnalytics getFirebaseAnalyticsInstance() {
        return FirebaseAnalytics.getInstance(RefnetApplication.getInstance());
    }

    /**
     * This method looks at the current default timezone and converts the given {@link Date}
     * to the corresponding {@link Date} for that default timezone when it was flipped to GMT.
     *
     * @param gmtDate the {@link Date} to convert to a local time from GMT time
     * @return the return value of the given {@link Date} converted to the user's local time
     */
    private static Date getLocalTimeFromGmt(Date gmtDate) {
        // The offset is taken for the current instant, not for gmtDate. For example, at UTC-5 the
        // offset is -18,000,000 ms, so every slot date becomes a Date five hours earlier, even
        // when the slot lies on the other side of a daylight-saving change.
        long offset = TimeZone.getDefault().getOffset(new Date().getTime());
        return new Date(gmtDate.getTime() + offset);
    }

}

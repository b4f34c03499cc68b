/*
 * Sets up process-wide pieces when the app process is created: it stores itself for static access,
 * plants a debug Timber tree, registers the response and slot managers' receivers and subscribes
 * the analytics handler.
 */
package com.obtalia.refnet;

import android.app.Application;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.obtalia.refnet.util.AnalyticsTrackingEventHandler;

import timber.log.Timber;

/**
 * The application object; gives process-wide access to itself and to the Mixpanel tracker.
 */
public class RefnetApplication extends Application {
    private static final String MIXPANEL_TOKEN = "refnet-android";

    private static RefnetApplication sInstance;

    public static RefnetApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until this line has run.
        sInstance = this;
        Timber.plant(new Timber.DebugTree());

        RefnetResponseManager.getInstance().registerReceivers();
        SlotManager.getInstance().registerReceivers();
        new AnalyticsTrackingEventHandler().subscribe();
    }

    public MixpanelAPI getMixpanelInstance() {
        // The Mixpanel library is asked for the tracker on each call, keyed by this context and
        // token.
        return MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
    }
}

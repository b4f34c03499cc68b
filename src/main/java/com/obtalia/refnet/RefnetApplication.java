package com.obtalia.refnet;

import android.app.Application;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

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
        sInstance = this;
    }

    public MixpanelAPI getMixpanelInstance() {
        return MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
    }
}

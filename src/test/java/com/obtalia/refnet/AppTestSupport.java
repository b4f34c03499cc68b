package com.obtalia.refnet;

import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for every test: Play Services' version cache filled once before the
 * libraries' own threads ask, and the Facebook provider Android would have started.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static void hostSetUp() {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }
}

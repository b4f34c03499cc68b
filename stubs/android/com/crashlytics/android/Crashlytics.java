// Stand-in for Crashlytics (Fabric's crash reporter), which no registry serves: only the members
// the app calls. Nothing is reported anywhere; everything goes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}

/*
 * Stand-in for Crashlytics, a crash reporter that is not served here. The crash report's log is
 * the device log under the tag "Crashlytics"; as with the real kit, nothing is logged before
 * Fabric starts it.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static volatile boolean sStarted;

    @Override
    protected void onStart(Context context) {
        sStarted = true;
    }

    public static void log(String msg) {
        if (sStarted)
            Log.i(TAG, msg);
        else
            Log.w(TAG, "log: Fabric has not started Crashlytics, message dropped");
    }
}

/* Stand-in for the Xiaomi SDK's launcher hooks, not served here: each call is logged. */
package com.xiaomi.helper;

import android.app.Activity;
import android.util.Log;

public final class XmApi {
    private static final String TAG = "XmApi";

    private XmApi() {}

    public static void onLauncherResume(Activity activity) {
        Log.i(TAG, "onLauncherResume " + activity.getLocalClassName());
    }

    public static void onLauncherPause(Activity activity) {
        Log.i(TAG, "onLauncherPause " + activity.getLocalClassName());
    }
}

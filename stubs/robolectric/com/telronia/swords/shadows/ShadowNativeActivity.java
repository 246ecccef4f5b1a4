/*
 * Stand-in for android.app.NativeActivity under Robolectric, whose own onCreate casts the class
 * loader to BaseDexClassLoader and throws there. As NativeActivity does, onCreate loads the library
 * that the activity's android.app.lib_name meta-data names; then it runs Activity.onCreate.
 */
package com.telronia.swords.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity realNativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        ActivityInfo ai = realNativeActivity.getPackageManager().getActivityInfo(
            realNativeActivity.getIntent().getComponent(), PackageManager.GET_META_DATA);
        System.loadLibrary(ai.metaData.getString(NativeActivity.META_DATA_LIB_NAME));
        reflector(ActivityReflector.class, realNativeActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}

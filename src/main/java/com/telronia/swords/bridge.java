/*
 * Loads the "swords" native library when the class is first used and declares its native entry
 * points; static methods let native code call activity methods by casting to SwordsNativeActivity.
 */
package com.telronia.swords;

import android.app.Activity;

public class bridge
{
    static {
        System.loadLibrary("swords");
    }
    
    private static final String TAG = "swords";    

    public static native String getLangStr(String key, String lang);
    public static native void restartApp();
    
    public static void onProfileUpdated(Activity self)
    {
        ((SwordsNativeActivity)self).onProfileUpdated();
    }
    
    public static void googlePlayObtainAchievement(Activity self, String id, String alignh, String alignv)
    {
        ((SwordsNativeActivity)self).googlePlayObtainAchievement(id, alignh, alignv);
    } 
}

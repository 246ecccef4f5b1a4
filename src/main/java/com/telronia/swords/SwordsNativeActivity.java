/*
 * Hosts the native game in a NativeActivity. It unpacks media, starts crash reporting and builds
 * the Google API helper and the cloud profile helper, then forwards lifecycle events to both. When
 * the API client connects, the cloud profile is loaded. An applied cloud profile is written to
 * swords.save, and then the native restartApp is called. Native code calls back in through bridge,
 * to save the profile to the cloud or unlock achievements. On each resume the activity also hides
 * the system bars to suit the API level.
 */
package com.telronia.swords;

import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.alderex.util;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.games.Games;
import com.xiaomi.helper.XmApi;

import io.fabric.sdk.android.Fabric;

public class SwordsNativeActivity extends NativeActivity
{
    private static final String TAG = "swords";
    
    private CloudProfileHelper mCloudProfileHelper;
    
    /**
     * Static, so callers need no activity instance to add a line to the crash log.
     */
    public static void crashLog(String msg) 
    {
        Crashlytics.log(msg);
    }
    
    /**
     * Reached through bridge.onProfileUpdated; the null check covers calls made before onCreate
     * has built the cloud helper.
     */
    public void onProfileUpdated()
    {
        Log.d(TAG, "onProfileUpdated");
        if (mCloudProfileHelper != null)
            mCloudProfileHelper.SaveToCloud();
    }
    
    /////////////// play /////////////////////////////////////    
    private GoogleApiHelper mApiHelper;
    
    /**
     * Does nothing unless the client is connected, so an unlock requested while offline is
     * dropped. Any alignh other than "left" or "right" centers horizontally, and any alignv other
     * than "bottom" or "center" means top; ("right", "center") gives RIGHT | CENTER_VERTICAL.
     */
    public void googlePlayObtainAchievement(String id, String alignh, String alignv) 
    {
        Log.d(TAG, "googlePlayObtainAchievement " + id);
        if (mApiHelper != null && mApiHelper.api().isConnected())
        {
            int gravity = 0;
            if (alignh.equals("left"))
                gravity |= Gravity.LEFT;
            else if (alignh.equals("right"))
                gravity |= Gravity.RIGHT;
            else
                gravity |= Gravity.CENTER_HORIZONTAL;
            if (alignv.equals("bottom"))
                gravity |= Gravity.BOTTOM;
            else if (alignv.equals("center"))
                gravity |= Gravity.CENTER_VERTICAL;
            else
                gravity |= Gravity.TOP;
            
            // The gravity is set before unlock so the unlock popup appears at the requested
            // position.
            Games.setGravityForPopups(mApiHelper.api(), gravity);
            Games.Achievements.unlock(mApiHelper.api(), id);
        }
    }
       
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        Log.d(TAG, "onCreate");
        // The media must be in place before the native code starts.
        util.UnzipMedia(this);
        super.onCreate(savedInstanceState);
        
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        
        // The API helper is built first because CloudProfileHelper takes api(), which is null
        // until mApiHelper.onCreate has run.
        mApiHelper = new GoogleApiHelper(this);
        mApiHelper.onCreate(savedInstanceState);
        mCloudProfileHelper = new CloudProfileHelper(this, mApiHelper.api());
        mCloudProfileHelper.setOnApplyCloudProfileHandler(new CloudProfileHelper.OnApplyCloudProfileHandler() {
            public void onApplyCloudProfile(byte[] data) {
                // The native game reloads swords.save when it restarts.
                util.SaveFileContents(SwordsNativeActivity.this, "swords.save", data);
                bridge.restartApp();
            }
        });
        // Registered in onCreate, before onStart calls connect(), so the helper's onConnected
        // always finds a handler.
        mApiHelper.setOnConnectedHandler(new GoogleApiHelper.OnConnectedHandler() {
            public void onConnected() {
                if (mCloudProfileHelper != null)
                    mCloudProfileHelper.LoadFromCloud();
            }
        });
            
        // Immersive flags need KitKat; the listener reapplies them after any visibility change,
        // such as the user swiping the bars back in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
        {
            setImmersiveSticky();
            
            View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) { setImmersiveSticky(); }
            });
        }
    }

    @Override
    protected void onStart() 
    {
        Log.d(TAG, "onStart");
        // super.onStart runs first, then the API helper connects before the cloud helper starts.
        super.onStart();
        
        if (mApiHelper != null)
            mApiHelper.onStart();
        if (mCloudProfileHelper != null)
            mCloudProfileHelper.onStart();
    }
    
    @Override
    protected void onStop() 
    {
        Log.d(TAG, "onStop");
        
        // Stopped in reverse order of onStart, so the cloud helper stops while the client is still
        // connected.
        if (mCloudProfileHelper != null)
            mCloudProfileHelper.onStop();
        if (mApiHelper != null)
            mApiHelper.onStop();
        
        super.onStop();        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        
        if (mApiHelper != null)
            mApiHelper.onSaveInstanceState(icicle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // The helper ignores every request code except its own resolution code.
        if (mApiHelper != null)
            mApiHelper.onActivityResult(requestCode, resultCode);
    }
    
    @Override @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onResume() 
    {
        XmApi.onLauncherResume(this);
        Log.d(TAG, "onResume");
    	super.onResume();
   	    // API 11 to 13 only dims the bars, 14 to 18 also hides the status bar, 19 and up uses
   	    // immersive sticky, and below 11 nothing is set.
   	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) 
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            setImmersiveSticky();
        }
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    void setImmersiveSticky()
    {
        // The layout flags keep content laid out full screen, so the view does not resize when the
        // bars slide in and out.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | 
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with XmApi.onLauncherResume at the start of onResume.
        XmApi.onLauncherPause(this);        
    }
}

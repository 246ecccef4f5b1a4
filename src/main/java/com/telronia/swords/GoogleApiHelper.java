/*
 * Wraps one GoogleApiClient that requests the Games API and the Drive app folder, and connects it
 * in step with the host activity's lifecycle. The host must forward its onCreate, onStart, onStop,
 * onSaveInstanceState and onActivityResult calls here. onCreate has to come first because it
 * builds the client. The shared mResolvingError flag is set while a resolution activity or error
 * dialog is open, and it is saved in the instance-state bundle. A successful connection is passed
 * on to the registered OnConnectedHandler.
 */
package com.telronia.swords;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;

public class GoogleApiHelper 
    implements 
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener 
{
    private static final String TAG = "GoogleApiHelper";
    
    /**
     * Bundle key for mResolvingError, so a recreated activity stays in resolving mode instead of
     * reconnecting and stacking a second resolution.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * Request code given to startResolutionForResult; onActivityResult acts only on results that
     * carry it.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    
    /**
     * While true, onStart skips connect() and onConnectionFailed ignores further failures, so at
     * most one resolution or error dialog is open at a time.
     */
    private boolean mResolvingError = false;
    private GoogleApiClient mGoogleApiClient;
    private OnConnectedHandler mOnConnectedHandler;
    
    private Activity mActivityRef;
    
    public GoogleApiHelper(Activity ref)
    {
        mActivityRef = ref;
    }
    
    public interface OnConnectedHandler
    {
        public void onConnected();
    }
    
    public GoogleApiClient api() {
        return mGoogleApiClient;
    }
    
    public void setOnConnectedHandler(OnConnectedHandler f) {
        mOnConnectedHandler = f;
    }
    
    /**
     * icicle is null on first creation, so the flag stays false; the client is built here, so
     * api() returns null until this runs.
     */
    public void onCreate(Bundle icicle) {
        if (icicle != null) {
            mResolvingError = icicle.getBoolean(STATE_RESOLVING_ERROR, false);
        } 
        
        mGoogleApiClient = new GoogleApiClient.Builder(mActivityRef)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            // Request access to the Game Services API
            .addApi(Games.API).addScope(Games.SCOPE_GAMES)
            // Request access to the Drive API
            .addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
            .build();
    }
    
    public void onStart() {
        if (!mResolvingError) {
            Log.d(TAG, "onStart: not resolving error, try connect");
            mGoogleApiClient.connect(); 
        } else {
            Log.d(TAG, "onStart: resolving error, ignore connect");
        }
    }
    
    /**
     * Disconnects on every stop; the next onStart reconnects unless a resolution is still pending.
     */
    public void onStop() {
        mGoogleApiClient.disconnect();
        Log.d(TAG, "api disconnect");
    }
    
    public void onSaveInstanceState(Bundle icicle){
        Log.d(TAG, "onSaveInstanceState: mResolvingError " + mResolvingError);
        icicle.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }
    
    /**
     * The flag is cleared whatever the result; if the user cancels, no retry happens now, but the
     * next onStart connects again.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            Log.d(TAG, "onActivityResult: REQUEST_RESOLVE_ERROR resultCode: " + resultCode);
            mResolvingError = false;
            if (resultCode == SwordsNativeActivity.RESULT_OK) {
                mGoogleApiClient.connect(); //simple retry
            }
        }
    }
    
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        // Called without a null check, so setOnConnectedHandler must run before the first
        // connection succeeds.
        mOnConnectedHandler.onConnected();
    }
    
    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended: " + cause);
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed: " + connectionResult);
        // A failure that arrives while a resolution is already under way is only logged.
        if (!mResolvingError) {
            // if no resolution, no connect. just display error
            if (connectionResult.hasResolution()) {
                try {
                    Log.d(TAG, "onConnectionFailed: have resolution, try resolve");
                    // Set before launching the resolution, so an onStart triggered by returning
                    // from that activity does not reconnect before onActivityResult runs.
                    mResolvingError = true;
                    connectionResult.startResolutionForResult(mActivityRef, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    mGoogleApiClient.connect();
                }
            } else {
                Log.d(TAG, "onConnectionFailed: no resolution");
                // Show dialog using GooglePlayServicesUtil.getErrorDialog()
                mResolvingError = true;
                // The dialog's request code 0 never matches REQUEST_RESOLVE_ERROR, so the flag is
                // cleared when the dialog goes away, and the next onStart connects again.
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), mActivityRef, 0);
                // Any dismissal of the dialog clears the flag, whether by button, back key or
                // touching outside it.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        mResolvingError = false;
                    }
                });
                dialog.show();
            }
        }
    }
}

/*
 * Stand-in for the Google Play services client (a sign-in service), which is not served here.
 * connect() checks the device as the real client does: the Play services package, then a Google
 * account; it answers later on the main looper.
 */
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient mClient;

        public Builder(Context context) {
            mClient = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mClient.mFailedListeners.add(listener);
            return this;
        }

        /**
         * The API is ignored in this stub, and build() never checks that one was added, unlike
         * Play services, whose build throws without one.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
    private volatile boolean mConnected;

    private GoogleApiClient(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Each call cancels any pending answer and queues a new one, even when already connected.
     */
    public void connect() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(this::answer);
    }

    public void disconnect() {
        mHandler.removeCallbacksAndMessages(null);
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    private void answer() {
        ConnectionResult failure = null;
        try {
            mContext.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            if (AccountManager.get(mContext).getAccountsByType("com.google").length == 0) {
                Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
                    .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {"com.google"});
                failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                    PendingIntent.getActivity(mContext, 0, addAccount, PendingIntent.FLAG_IMMUTABLE));
            }
        } catch (PackageManager.NameNotFoundException e) {
            failure = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
        }
        if (failure != null) {
            for (OnConnectionFailedListener listener : mFailedListeners)
                listener.onConnectionFailed(failure);
        } else {
            mConnected = true;
            for (ConnectionCallbacks callbacks : mCallbacks)
                callbacks.onConnected(null);
        }
    }
}

/*
 * Keeps one game profile in step with a Play Games saved snapshot named "profile" and the local
 * file "swords.save". LoadFromCloud and SaveToCloud each start an AsyncTask that opens the
 * snapshot off the UI thread. Its onPostExecute then uploads the local bytes, passes cloud bytes
 * to the registered OnApplyCloudProfileHandler, or asks the player through a dialog. Two flags
 * allow only one load or save at a time, and every path ends in ClearProcessing, called directly,
 * from a dialog button, or from ResolveConflictTask. mLastChecksum holds the checksum of the
 * profile last saved or accepted, decides whether a load prompts the player, and is persisted by
 * onStart and onStop.
 */
package com.telronia.swords;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.alderex.util;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult;

import java.io.IOException;
import java.util.Locale;

public class CloudProfileHelper {
    private static final String TAG = "CloudProfileHelper";
    // The maximum number of attempts at resolving a snapshot conflict
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;
    // dependencies
    private Activity mActivityRef;
    private GoogleApiClient mGoogleApiClientRef;
    private OnApplyCloudProfileHandler mOnApplyCloudProfileHandler;
    // variables
    private AlertDialog mAlertDialog;
    /**
     * Checksum of the profile this device last uploaded or accepted. A loaded snapshot whose
     * checksum equals it is ignored rather than offered to the player.
     */
    private String mLastChecksum;
    /**
     * At most one of these is true, because LoadFromCloud and SaveToCloud refuse to start while
     * either is set. Each stays set until its task, dialog or conflict resolution reaches
     * ClearProcessing.
     */
    private boolean mProcessingLoad;
    private boolean mProcessingSave;
    
    /**
     * Receives the raw snapshot bytes the player chose to use. It must be set before a load or a
     * conflict can reach a "yes" answer, because those paths call it without a null check.
     */
    public interface OnApplyCloudProfileHandler {
    	public void onApplyCloudProfile(byte[] data);
    }

    /**
     * The checksum starts empty and is replaced by the stored value when onStart runs.
     */
    public CloudProfileHelper(Activity act, GoogleApiClient api) {
    	mLastChecksum = "";
    	mProcessingLoad = false;
    	mProcessingSave = false;
    	mActivityRef = act;
    	mGoogleApiClientRef = api;
    }
    
    public void setOnApplyCloudProfileHandler(OnApplyCloudProfileHandler handler) {
    	mOnApplyCloudProfileHandler = handler;
    }
    
    /**
     * Restores the checksum persisted by onStop, so a profile already accepted in an earlier
     * session is not offered again.
     */
    public void onStart() {
    	mLastChecksum = util.LoadFileContentsString(mActivityRef, "cloud_profile_last_checksum");
    }
    
    public void onStop() {
    	util.SaveFileContentsString(mActivityRef, "cloud_profile_last_checksum", mLastChecksum);
    }
    
    /**
     * Called while a save or load is pending, this only logs, so requests are dropped rather than
     * queued.
     */
    public void LoadFromCloud() {
    	Log.d(TAG, "LoadFromCloud");
    	if (mProcessingLoad) {
    		Log.d(TAG, "LoadFromCloud: already waiting load, ignore");
    	} else if (mProcessingSave) {
    		Log.d(TAG, "LoadFromCloud: already waiting save, ignore");
    	} else {
    		mProcessingLoad = true;
    		new LoadFromCloudTask().execute();
    	}
    }
    
    /**
     * Uses the same guard as LoadFromCloud, so a save asked for during a load or a pending dialog
     * is lost.
     */
    public void SaveToCloud() {
    	Log.d(TAG, "SaveToCloud");
    	if (mProcessingLoad) {
    		Log.d(TAG, "SaveToCloud: already waiting load, ignore");
    	} else if (mProcessingSave) {
    		Log.d(TAG, "SaveToCloud: already waiting save, ignore");
    	} else {
    		mProcessingSave = true;
    		new SaveToCloudTask().execute();
    	}
    }
    
    /**
     * Clears whichever flag is set. Checking load first is enough, since the guards never let both
     * be set at once.
     */
    private void ClearProcessing() {
    	Log.d(TAG, "ClearProcessing");
    	if (mProcessingLoad) {
    		mProcessingLoad = false;
    	} else if (mProcessingSave) {
    		mProcessingSave = false;
    	} else {
    		Log.w(TAG, "ClearProcessing: not waiting!");
    	}
    }
    
    /**
     * Offers cloud data that differs from mLastChecksum. Either button ends the pending load, and
     * the dialog cannot be cancelled, so the load flag stays set until a button is pressed.
     */
    private void ShowReplaceConfirmDialog(final String checksum, final byte[] profileData) {
    	if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
    	}
    	// Builds a tag such as "en_US" from the default locale to choose the message text by key.
    	String langName = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
	    String msg = bridge.getLangStr("LS_SYSTEM_GOOGLEPLAY", langName);
    	mAlertDialog = new AlertDialog.Builder(mActivityRef)
			.setMessage(msg)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	Log.d(TAG, "ShowReplaceConfirmDialog: use server version checksum " + checksum + " and apply");
		        	// Accepting records the server checksum before applying, so the next load of
		        	// the same data matches and is skipped.
		        	mLastChecksum = checksum;
		        	mOnApplyCloudProfileHandler.onApplyCloudProfile(profileData);
		        	ClearProcessing();
		        	mAlertDialog = null;
		        }
		     })
		    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	Log.d(TAG, "ShowReplaceConfirmDialog: not replace, ignore");
		        	ClearProcessing();
		        	mAlertDialog = null;
		        }
		     })
	        .setCancelable(false)
		    .create();
		mAlertDialog.show();
    }
    
    /**
     * Shown when the open returns a conflict. "Yes" resolves with the server snapshot and applies
     * it. "No" keeps the conflicting snapshot without applying it.
     */
    private void ShowConflictConfirmDialog(final OpenSnapshotResult openSnapshotResult) {
    	if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
    	}
    	Snapshot serverSnapshot = openSnapshotResult.getSnapshot();
    	Snapshot conflictSnapshot = openSnapshotResult.getConflictingSnapshot();
    	// Both versions are read only to log their checksums. A read failure is logged and the
    	// dialog is still shown.
    	try {
    		byte[] serverData = serverSnapshot.getSnapshotContents().readFully();
    		String checksum = util.CalculateChecksum(serverData);
    		byte[] conflictData = conflictSnapshot.getSnapshotContents().readFully();
    		String conflictChecksum = util.CalculateChecksum(conflictData);
    		Log.d(TAG, "ShowConflictConfirmDialog: server checksum " + checksum + " conflict checksum " + conflictChecksum + " last checksum " + mLastChecksum);
    	} catch (IOException e) {
    		Log.e(TAG, "ShowConflictConfirmDialog", e);
    	}
    	String langName = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
	    String msg = bridge.getLangStr("LS_SYSTEM_GOOGLEPLAY", langName);
    	mAlertDialog = new AlertDialog.Builder(mActivityRef)
			.setMessage(msg)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	// Resolution runs on a worker thread because it waits on the Games API. The
		        	// dialog field is cleared because this dialog is finished.
		        	new ResolveConflictTask(openSnapshotResult, true, true).execute();
		        	mAlertDialog = null;
		        }
		     })
		    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	new ResolveConflictTask(openSnapshotResult, false, false).execute();
		        	mAlertDialog = null;
		        }
		     })
	        .setCancelable(false)
		    .create();
		mAlertDialog.show();
    }
    
    /**
     * Blocks on the Games API, so it must run off the UI thread. It returns the resolved snapshot,
     * or null when disconnected, on other failures, or when conflicts persist.
     */
    private Snapshot ProcessResolveConflict(OpenSnapshotResult conflictResult, boolean useServerVersion, int nextCount) {
    	if (!mGoogleApiClientRef.isConnected()) {
        	Log.i(TAG, "ProcessResolveConflict: api not connected, ignore");
        	return null;
        }
        // The counter is raised before each attempt, so a call starting at 0 makes at most
        // MAX_SNAPSHOT_RESOLVE_RETRIES resolveConflict calls.
        nextCount++;
		Snapshot resolveSnapshot = null;
		if (useServerVersion) {
			resolveSnapshot = conflictResult.getSnapshot();
		} else {
			resolveSnapshot = conflictResult.getConflictingSnapshot();
		}
        String conflictId = conflictResult.getConflictId();
        OpenSnapshotResult innerResult = Games.Snapshots.resolveConflict(mGoogleApiClientRef, conflictId, resolveSnapshot).await();
        int resconflictStatus = innerResult.getStatus().getStatusCode();
        Log.d(TAG, "ProcessResolveConflict: " + GamesStatusCodes.getStatusString(resconflictStatus));
        switch (resconflictStatus) {
            case GamesStatusCodes.STATUS_OK:
            // The resolved snapshot is returned for this status as well as for success.
            case GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE:
                return innerResult.getSnapshot();
            case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
            	// Starting from 0, attempts run with counts 1, 2 and 3. After a conflict on the
            	// third, 3 < 3 fails and the method returns null.
            	if (nextCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
            		return ProcessResolveConflict(innerResult, useServerVersion, nextCount);
            	}
            	break;
        }
        return null;
    }
	
	/**
	 * Uploads the local save. doInBackground only opens the snapshot. Writing, committing and the
	 * flag and dialog work happen in onPostExecute on the UI thread.
	 */
	private class SaveToCloudTask extends AsyncTask<Void, Void, Integer> {
		private OpenSnapshotResult mOpenProfileResult;
		
		@Override
		protected Integer doInBackground(Void... params) {
			Log.d(TAG, "SaveToCloudTask: doInBackground");
	        if (!mGoogleApiClientRef.isConnected()) {
	        	Log.i(TAG, "SaveToCloudTask: api not connected, ignore");
	        	// Reports success when disconnected. onPostExecute checks the connection again and
	        	// just clears the flag.
	        	return GamesStatusCodes.STATUS_OK;
	        }
	        // The true argument asks the API to create the snapshot if it does not exist yet.
	        mOpenProfileResult = Games.Snapshots.open(mGoogleApiClientRef, "profile", true).await();
			return mOpenProfileResult.getStatus().getStatusCode();
		}
	
		@Override
		protected void onPostExecute(Integer status) {
			Log.d(TAG, "SaveToCloudTask: onPostExecute status: " + GamesStatusCodes.getStatusString(status));
			if (!mGoogleApiClientRef.isConnected()) {
	        	Log.i(TAG, "SaveToCloudTask: api not connected, ignore");
	        	ClearProcessing();
	        	return;
	        }
			switch (status) {
			case GamesStatusCodes.STATUS_OK:
				Snapshot snapshot = mOpenProfileResult.getSnapshot();
				// With no local save, nothing is written and the opened snapshot is left as is.
				byte[] data = util.LoadFileContents(mActivityRef, "swords.save");
				if (data != null) {
		            snapshot.getSnapshotContents().writeBytes(data);
		            // The contents are committed with no metadata change.
		            SnapshotMetadataChange metaData = SnapshotMetadataChange.EMPTY_CHANGE;
		            Games.Snapshots.commitAndClose(mGoogleApiClientRef, snapshot, metaData);
		            // Recording the uploaded checksum stops a later load from offering the same
		            // bytes back.
		            mLastChecksum = util.CalculateChecksum(data);
		            Log.d(TAG, "SaveToCloudTask: saved length: " + data.length + " checksum: " + mLastChecksum);
				} else {
					Log.w(TAG, "SaveToCloudTask: no data to save");
				}
				ClearProcessing();
				break;
			case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
				Log.d(TAG, "SaveToCloudTask: conflict occur, ask player action");
				ShowConflictConfirmDialog(mOpenProfileResult);
				break;
			default:
				ClearProcessing();
				break;
			}
		}
	}
	
	/**
	 * Downloads the profile and decides whether to ignore it, offer it, resolve a conflict, or
	 * upload the local save when the cloud has none.
	 */
	private class LoadFromCloudTask extends AsyncTask<Void, Void, Integer> {
		private OpenSnapshotResult mOpenProfileResult;
		
		@Override
		protected Integer doInBackground(Void... params) {
			Log.d(TAG, "LoadFromCloudTask: doInBackground");
	        if (!mGoogleApiClientRef.isConnected()) {
	        	Log.d(TAG, "LoadFromCloudTask: api not connected, ignore");
	        	return GamesStatusCodes.STATUS_OK;
	        }
	        // Opening with false does not create the snapshot, so an absent profile comes back as
	        // STATUS_SNAPSHOT_NOT_FOUND.
	        mOpenProfileResult = Games.Snapshots.open(mGoogleApiClientRef, "profile", false).await();
	        int status = GamesStatusCodes.STATUS_OK;
	        if (mOpenProfileResult != null) {
	        	status = mOpenProfileResult.getStatus().getStatusCode();
	        }
			return status;
		}
	
		@Override
		protected void onPostExecute(Integer status) {
			Log.d(TAG, "LoadFromCloudTask: onPostExecute status: " + GamesStatusCodes.getStatusString(status));
			if (!mGoogleApiClientRef.isConnected()) {
	        	Log.i(TAG, "LoadFromCloudTask: api not connected, ignore");
	        	ClearProcessing();
	        	return;
	        }
	        if (mOpenProfileResult == null || status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
	        	Log.d(TAG, "LoadFromCloudTask: no open profile result, ignore");
	        	// The load flag must be cleared before SaveToCloud, or that call would be dropped
	        	// by its own guard.
	        	ClearProcessing();
	        	// if local file exist, save it to cloud
	        	byte[] data = util.LoadFileContents(mActivityRef, "swords.save");
	        	if (data != null) {
	        		Log.d(TAG, "LoadFromCloudTask: have local profile, save it to cloud");
	        		SaveToCloud();
	        	}
	        	return;
	        }
			switch (status) {
			case GamesStatusCodes.STATUS_OK:
				Snapshot snapshot = mOpenProfileResult.getSnapshot();
				try {
					byte[] profileData = snapshot.getSnapshotContents().readFully();
					Games.Snapshots.discardAndClose(mGoogleApiClientRef, snapshot);
					String checksum = util.CalculateChecksum(profileData);
					Log.d(TAG, "LoadFromCloudTask: loaded length: " + profileData.length + " checksum: " + checksum);
					// Only a checksum different from the last saved or accepted one prompts the
					// player.
					if (!checksum.equals(mLastChecksum)) {
						Log.d(TAG, "LoadFromCloudTask: not match last saved checksum (" + mLastChecksum + "), ask player action");
						ShowReplaceConfirmDialog(checksum, profileData);
						// Breaking here skips ClearProcessing, so the load stays pending until the
						// dialog's buttons end it.
						break;
					} else {
						Log.d(TAG, "LoadFromCloudTask: checksum match, ignore");
					}
				} catch (IOException e) {
					Log.e(TAG, "LoadFromCloudTask", e);
				}
				// Reached on a checksum match or a read failure. Either way the load ends without
				// applying anything.
				ClearProcessing();
				break;
			case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
				Log.d(TAG, "LoadFromCloudTask: conflict occur, ask player action");
				ShowConflictConfirmDialog(mOpenProfileResult);
				break;
			default:
				ClearProcessing();
				break;
			}
		}
	}
	
    /**
     * Carries the player's conflict choice to ProcessResolveConflict on a worker thread, then
     * applies or just records the result on the UI thread.
     */
    private class ResolveConflictTask extends AsyncTask<Void, Void, Snapshot> {
    	private OpenSnapshotResult mOpenProfileResult;
    	private boolean mUseServerVersion;
    	private boolean mNeedApply;

    	public ResolveConflictTask(OpenSnapshotResult openProfileResult, boolean useServerVersion, boolean needApply) {
    		mOpenProfileResult = openProfileResult;
    		mUseServerVersion = useServerVersion;
    		mNeedApply = needApply;
    	}
    	
		@Override
		protected Snapshot doInBackground(Void... params) {
			return ProcessResolveConflict(mOpenProfileResult, mUseServerVersion, 0);
		}
		
		@Override
		protected void onPostExecute(Snapshot snapshot) {
			Log.d(TAG, "ResolveConflictTask: onPostExecute");
			if (snapshot == null) {
				Log.w(TAG, "ResolveConflictTask: no resolve snapshot, ignore");
				ClearProcessing();
			}  else {
				try {
					byte[] profileData = snapshot.getSnapshotContents().readFully();
					Games.Snapshots.discardAndClose(mGoogleApiClientRef, snapshot);
					String checksum = util.CalculateChecksum(profileData);
					// Only the server version is applied locally. Keeping the conflicting version
					// leaves local data untouched.
					if (mUseServerVersion) {
						Log.d(TAG, "ResolveConflictTask: use server version checksum " + checksum + " and apply");
						mOnApplyCloudProfileHandler.onApplyCloudProfile(profileData);
					} else {
						Log.d(TAG, "ResolveConflictTask: use conflict version, keep going");
					}
					// The checksum is recorded for either choice, so a later load returning this
					// resolved data is ignored.
					mLastChecksum = checksum;
				} catch (IOException e) {
					Log.e(TAG, "ResolveConflictTask", e);
				}
				ClearProcessing();
			}
		}
	}
}

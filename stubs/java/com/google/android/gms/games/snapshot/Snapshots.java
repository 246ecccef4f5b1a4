/*
 * Stand-in for Play Games' saved games, a game's server, which is not served here. One player's
 * store lives in memory for the process and is shared by every client, each a device of that
 * player. Each name holds bytes, a revision and at most one open conflict. Opening one needs the
 * device's network.
 */
package com.google.android.gms.games.snapshot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public final class Snapshots {
    public static final class OpenSnapshotResult {
        private final Status mStatus;
        private final Snapshot mSnapshot;
        private final Snapshot mConflictingSnapshot;
        private final String mConflictId;

        OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
            mStatus = new Status(statusCode);
            mSnapshot = snapshot;
            mConflictingSnapshot = conflictingSnapshot;
            mConflictId = conflictId;
        }

        public Status getStatus() {
            return mStatus;
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return mConflictingSnapshot;
        }

        public String getConflictId() {
            return mConflictId;
        }
    }

    private static final class Entry {
        byte[] data = new byte[0];
        int revision;
        String conflictId;
        Snapshot conflictingSnapshot;
    }

    private final Map<String, Entry> mStore = new HashMap<>();
    private int mConflictCount;

    /** Fails without a network, and finds nothing when nothing is stored under the name and create is false. */
    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create) {
        if (client != null && !online(client.getContext()))
            return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED, null, null, null));
        Entry entry = mStore.get(name);
        if (entry == null && create) {
            entry = new Entry();
            mStore.put(name, entry);
        }
        if (entry == null)
            return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null));
        return new PendingResult<>(result(name, entry));
    }

    private static boolean online(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** A snapshot opened at an older revision than the stored one opens a conflict instead. */
    public synchronized void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        Entry entry = mStore.get(snapshot.mName);
        if (entry.revision == snapshot.mRevision) {
            write(entry, snapshot);
        } else {
            entry.conflictId = snapshot.mName + "#" + ++mConflictCount;
            entry.conflictingSnapshot = snapshot;
        }
    }

    /** The stand-in keeps no handle for an opened snapshot, so there is nothing to release. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        Entry entry = mStore.get(snapshot.mName);
        if (conflictId.equals(entry.conflictId)) {
            write(entry, snapshot);
            entry.conflictId = null;
            entry.conflictingSnapshot = null;
        }
        return new PendingResult<>(result(snapshot.mName, entry));
    }

    private static void write(Entry entry, Snapshot snapshot) {
        entry.data = snapshot.getSnapshotContents().bytes().clone();
        entry.revision++;
    }

    private static OpenSnapshotResult result(String name, Entry entry) {
        Snapshot stored = new Snapshot(name, entry.revision, entry.data);
        if (entry.conflictId != null)
            return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, stored, entry.conflictingSnapshot, entry.conflictId);
        return new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, stored, null, null);
    }
}

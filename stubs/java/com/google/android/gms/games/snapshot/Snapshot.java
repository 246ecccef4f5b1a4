/* Stand-in for Play Games' Snapshot: a saved game as opened, with the stored revision it was opened at. */
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    final String mName;
    final int mRevision;
    private final SnapshotContents mContents;

    Snapshot(String name, int revision, byte[] data) {
        mName = name;
        mRevision = revision;
        mContents = new SnapshotContents(data);
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }
}

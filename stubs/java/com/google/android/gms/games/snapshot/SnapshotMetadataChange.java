/* Stand-in for Play Games' SnapshotMetadataChange: the stand-in keeps no metadata, so the empty change is all there is. */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {}
}

/*
 * Tests how the local save file swords.save is kept in step with the saved game "profile" in the
 * stub's shared store. It covers sending the save when the profile is updated and comparing with
 * the cloud on connect. When they differ or conflict, the game shows the LS_SYSTEM_GOOGLEPLAY
 * dialog, and the tests answer it. The static helpers act on the store with a null client, as
 * another device of the same player would. Every test launches through GameTest, which empties
 * that store first.
 */
package com.telronia.swords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alderex.util;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class CloudProfileTest extends GameTest {
    /**
     * Three distinct contents, so each assertArrayEquals shows which version ended up where.
     */
    private static final byte[] LOCAL = "local save: level 7".getBytes();
    private static final byte[] CLOUD = "cloud save: level 9".getBytes();
    private static final byte[] CONFLICTING = "conflicting save: level 8".getBytes();
    /**
     * The message expected under the log tag "swords" when the game restarts to load a save it has
     * just written.
     */
    private static final String RESTART = "restartApp: the game restarts";

    /**
     * Opens with create set, so the profile is made if none is stored yet.
     */
    private static Snapshot open() {
        return Games.Snapshots.open(null, "profile", true).await().getSnapshot();
    }

    private static void commit(Snapshot snapshot, byte[] data) {
        snapshot.getSnapshotContents().writeBytes(data);
        Games.Snapshots.commitAndClose(null, snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
    }

    /**
     * Opens without create; when nothing is stored the snapshot is null and this returns null, so
     * assertNull(stored()) means nothing was sent.
     */
    private static byte[] stored() throws Exception {
        OpenSnapshotResult result = Games.Snapshots.open(null, "profile", false).await();
        return result.getSnapshot() == null ? null : result.getSnapshot().getSnapshotContents().readFully();
    }

    /** Answers the dialog that is up: it asks with the game's string LS_SYSTEM_GOOGLEPLAY. */
    private void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("LS_SYSTEM_GOOGLEPLAY", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // The click starts work on the background executor, which must run before the caller
        // asserts on files or the store.
        runTasks();
    }

    @Test
    public void profileUpdateSendsTheSaveAndItsChecksumOutlivesTheActivity() throws Exception {
        setUpPlayersPhone();
        ActivityController<SwordsNativeActivity> controller = launch();
        writeFile("swords.save", LOCAL);
        bridge.onProfileUpdated(controller.get());
        runTasks();
        assertArrayEquals(LOCAL, stored());

        // By the time of destroy, the checksum of the sent save is expected to be on disk.
        // Relaunching then shows no dialog, because the cloud save matches it.
        controller.pause().stop().destroy();
        // util.CalculateChecksum gives the hex string that UtilTest checks, so this compares text
        // with text.
        assertEquals(util.CalculateChecksum(LOCAL), new String(readFile("cloud_profile_last_checksum")));
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A local save, and another one stored under "profile" before the game connects. */
    private ActivityController<SwordsNativeActivity> anotherCloudSaveOnConnect() throws Exception {
        setUpPlayersPhone();
        writeFile("swords.save", LOCAL);
        // A cloud save that differs from the local one exists before the game connects, so the
        // load on connect must ask.
        commit(open(), CLOUD);
        return launch();
    }

    @Test
    public void anotherCloudSaveAsksAndYesWritesItAndRestarts() throws Exception {
        anotherCloudSaveOnConnect();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(CLOUD, readFile("swords.save"));
        assertLogged("swords", RESTART);
    }

    @Test
    public void anotherCloudSaveAsksAndNoKeepsTheLocalOne() throws Exception {
        anotherCloudSaveOnConnect();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(LOCAL, readFile("swords.save"));
        assertEquals(0, countLogs("swords", RESTART));
    }

    @Test
    public void withNothingStoredTheLocalSaveIsSentOnConnect() throws Exception {
        setUpPlayersPhone();
        writeFile("swords.save", LOCAL);
        launch();
        assertArrayEquals(LOCAL, stored());
    }

    /** This device opened the profile, then another device committed before it did. */
    private ActivityController<SwordsNativeActivity> conflictOnConnect() throws Exception {
        setUpPlayersPhone();
        writeFile("swords.save", LOCAL);
        // This snapshot is opened before the other device's commit below.
        Snapshot mine = open();
        commit(open(), CLOUD);
        // Committing this older open after the other commit is expected to be met as a conflict
        // when the game connects.
        commit(mine, CONFLICTING);
        return launch();
    }

    @Test
    public void conflictYesAppliesTheStoredVersion() throws Exception {
        conflictOnConnect();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(CLOUD, readFile("swords.save"));
        assertLogged("swords", RESTART);
        // Yes must both write CLOUD locally and leave CLOUD as the stored version.
        assertArrayEquals(CLOUD, stored());
    }

    @Test
    public void conflictNoKeepsAndStoresTheConflictingVersion() throws Exception {
        ActivityController<SwordsNativeActivity> controller = conflictOnConnect();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // No keeps the local file but stores CONFLICTING, and its checksum is the one saved at
        // stop.
        assertArrayEquals(CONFLICTING, stored());
        assertArrayEquals(LOCAL, readFile("swords.save"));
        assertEquals(0, countLogs("swords", RESTART));
        controller.pause().stop();
        assertEquals(util.CalculateChecksum(CONFLICTING), new String(readFile("cloud_profile_last_checksum")));
    }

    @Test
    public void saveAskedForDuringALoadIsIgnoredUntilTheLoadEnds() throws Exception {
        SwordsNativeActivity activity = anotherCloudSaveOnConnect().get();
        // The dialog from the load on connect is still up, so this update is expected to be
        // dropped and CLOUD stays stored.
        bridge.onProfileUpdated(activity);
        runTasks();
        assertArrayEquals(CLOUD, stored());

        // Answering ends the load, after which the same call sends LOCAL.
        answer(DialogInterface.BUTTON_NEGATIVE);
        bridge.onProfileUpdated(activity);
        runTasks();
        assertArrayEquals(LOCAL, stored());
    }

    @Test
    public void taskThatFindsTheClientDisconnectedClearsItsFlag() throws Exception {
        setUpPlayersPhone();
        ActivityController<SwordsNativeActivity> controller = launch();
        writeFile("swords.save", LOCAL);
        bridge.onProfileUpdated(controller.get());
        // The client is disconnected before the queued task runs, so the task must find it offline
        // and store nothing.
        controller.pause().stop();
        runTasks();
        assertNull(stored());

        // Had the save's flag stayed set, the load on connect could not send the local save.
        controller.start();
        runTasks();
        assertArrayEquals(LOCAL, stored());
    }

    @Test
    public void failedOpensOfflineClearTheirFlagsSoTheNextSaveIsSent() throws Exception {
        setUpPlayersPhone();
        writeFile("swords.save", LOCAL);
        // The online network info is kept so the test can bring the device back online later.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, both the load on connect and this save fail to open the profile.
        shadowOf(network).setActiveNetworkInfo(null);
        SwordsNativeActivity activity = launch().get();
        bridge.onProfileUpdated(activity);
        runTasks();
        assertNull(stored());

        shadowOf(network).setActiveNetworkInfo(online);
        bridge.onProfileUpdated(activity);
        runTasks();
        assertArrayEquals(LOCAL, stored());
    }
}

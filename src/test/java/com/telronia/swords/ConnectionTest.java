/*
 * Tests how the activity handles the stub client's connection results. A missing Google account
 * gives a resolution that the activity must start with request code 1001, and a missing Play
 * services package gives an error dialog. The tests also check when a retry connects, and that the
 * pending resolution survives activity recreation.
 */
package com.telronia.swords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class ConnectionTest extends GameTest {
    /**
     * Counts the failure logs, so a test can tell whether a new connect attempt failed again.
     */
    private static long failures() {
        return ShadowLog.getLogsForTag("GoogleApiHelper").stream()
            .filter(l -> l.msg.startsWith("onConnectionFailed: ConnectionResult")).count();
    }

    @Test
    public void signInResolutionStartsAndResultOkConnects() throws Exception {
        installPlayServices();
        ActivityController<SwordsNativeActivity> controller = launch();
        // Play services without an account fails with SIGN_IN_REQUIRED and a resolution, which the
        // activity is expected to start with request code 1001.
        assertEquals(1001, shadowOf(controller.get()).getLastIntentSenderRequest().requestCode);

        // The account is added first so the reconnect after RESULT_OK finds it.
        addGoogleAccount();
        controller.get().onActivityResult(1001, Activity.RESULT_OK, null);
        runTasks();
        assertLogged("GoogleApiHelper", "onConnected");
    }

    @Test
    public void cancelledResolutionConnectsOnlyAtTheNextStart() throws Exception {
        installPlayServices();
        ActivityController<SwordsNativeActivity> controller = launch();
        addGoogleAccount();
        // A cancelled resolution must not reconnect by itself, even though the account now exists.
        controller.get().onActivityResult(1001, Activity.RESULT_CANCELED, null);
        runTasks();
        assertEquals(0, countLogs("GoogleApiHelper", "onConnected"));

        // The connect at the next start is expected to succeed.
        controller.pause().stop().start();
        runTasks();
        assertLogged("GoogleApiHelper", "onConnected");
    }

    @Test
    public void missingPlayServicesShowsTheErrorDialogAndTheNextStartConnectsOnceItIsDismissed() throws Exception {
        addGoogleAccount();
        ActivityController<SwordsNativeActivity> controller = launch();
        // Without the Play services package the stub fails with SERVICE_MISSING and no resolution,
        // so the error dialog is shown instead.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Google Play services error: SERVICE_MISSING", shadowOf(dialog).getMessage().toString());

        installPlayServices();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runTasks();
        controller.pause().stop().start();
        runTasks();
        assertLogged("GoogleApiHelper", "onConnected");
    }

    @Test
    public void resolvingFlagSurvivesRecreation() throws Exception {
        installPlayServices();
        ActivityController<SwordsNativeActivity> controller = launch();
        // The count stays at 1 across recreate: the new activity must not attempt and fail again
        // while the resolution is pending.
        assertEquals(1, failures());

        controller.recreate();
        runTasks();
        assertEquals(1, failures());

        addGoogleAccount();
        controller.get().onActivityResult(1001, Activity.RESULT_OK, null);
        runTasks();
        assertLogged("GoogleApiHelper", "onConnected");
    }
}

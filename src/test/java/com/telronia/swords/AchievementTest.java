/*
 * Checks that the bridge call for a Play Games achievement shows the stub's popup Toast at a
 * gravity built from its horizontal and vertical words. It also checks that nothing more is shown
 * once the activity has stopped.
 */
package com.telronia.swords;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AchievementTest extends GameTest {
    @Test
    public void unlocksWithItsPopupAtTheGravityOnlyWhileConnected() throws Exception {
        setUpPlayersPhone();
        ActivityController<SwordsNativeActivity> controller = launch();
        bridge.googlePlayObtainAchievement(controller.get(), "ach_first_blood", "right", "bottom");
        assertEquals("Achievement unlocked: ach_first_blood", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());

        // After stop the client is expected to be disconnected, so the second unlock must add no
        // toast and the count stays at the single one from before.
        controller.pause().stop();
        bridge.googlePlayObtainAchievement(controller.get(), "ach_offline", "right", "bottom");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void otherAlignmentsPickTheirEdgeOrCentre() throws Exception {
        setUpPlayersPhone();
        SwordsNativeActivity activity = launch().get();
        bridge.googlePlayObtainAchievement(activity, "ach_left_center", "left", "center");
        assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, ShadowToast.getLatestToast().getGravity());
        // "middle" is none of "left", "right" or "center", and the test expects it to give a
        // horizontally centred popup; "top" gives Gravity.TOP.
        bridge.googlePlayObtainAchievement(activity, "ach_default", "middle", "top");
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, ShadowToast.getLatestToast().getGravity());
    }
}

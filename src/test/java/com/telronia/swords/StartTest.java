/*
 * Checks that launching shows the game with the immersive sticky system UI flags and connects to
 * Play Games. The flags must be set again when the bars come back and on resume, and the XmApi
 * pause and resume hooks are logged. crashLog messages must reach the Crashlytics log.
 */
package com.telronia.swords;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends GameTest {
    /**
     * The six flags the decor view must carry whenever the game is in front.
     */
    private static final int IMMERSIVE_STICKY = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    @Test
    public void launcherStartsTheGameFullScreenAndConnected() throws Exception {
        setUpPlayersPhone();
        SwordsNativeActivity activity = launch().get();
        assertEquals(IMMERSIVE_STICKY, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertLogged("GoogleApiHelper", "onConnected");
    }

    @Test
    public void systemBarsHideAgainWhenTheyComeBackAndOnResumeWithTheXiaomiHooks() throws Exception {
        setUpPlayersPhone();
        ActivityController<SwordsNativeActivity> controller = launch();
        View decor = controller.get().getWindow().getDecorView();
        // Clearing the flags and dispatching the change imitates the bars coming back; the
        // listener must set them again.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE_STICKY, decor.getSystemUiVisibility());

        controller.pause();
        assertLogged("XmApi", "onLauncherPause SwordsNativeActivity");
        decor.setSystemUiVisibility(0);
        controller.resume();
        assertEquals(IMMERSIVE_STICKY, decor.getSystemUiVisibility());
        // Two resume logs: one from launch() and one from this resume.
        assertEquals(2, countLogs("XmApi", "onLauncherResume SwordsNativeActivity"));
    }

    @Test
    public void crashLogGoesIntoTheCrashReportersLog() throws Exception {
        setUpPlayersPhone();
        launch();
        // The Crashlytics stub logs only after Fabric has started it, so launch() must come first.
        SwordsNativeActivity.crashLog("entering level 3");
        assertLogged("Crashlytics", "entering level 3");
    }
}

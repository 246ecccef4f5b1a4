package com.telronia.swords;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshots;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** Launches the game as Android does, on a device that each test sets up. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected Application app;
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void resetDeviceAndCloud() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The saved games stand-in is one store for the process; each test starts with none.
        Field store = Snapshots.class.getDeclaredField("mStore");
        store.setAccessible(true);
        ((Map<?, ?>) store.get(Games.Snapshots)).clear();
    }

    /** A player's phone: the Play services package installed and a Google account added. */
    protected void setUpPlayersPhone() {
        installPlayServices();
        addGoogleAccount();
    }

    protected void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    protected void addGoogleAccount() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
    }

    /** Resolves the launcher activity from the manifest and takes it through create, start and resume. */
    @SuppressWarnings("unchecked")
    protected ActivityController<SwordsNativeActivity> launch() throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activity = Class.forName(launcher.getComponent().getClassName());
        ActivityController<SwordsNativeActivity> controller =
            Robolectric.buildActivity((Class<SwordsNativeActivity>) activity, launcher).setup();
        runTasks();
        return controller;
    }

    /** Runs the main looper and the background tasks until neither has work left. */
    protected void runTasks() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.runAll() > 0);
    }

    protected File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    protected void writeFile(String name, byte[] data) throws Exception {
        Files.write(file(name).toPath(), data);
    }

    protected byte[] readFile(String name) throws Exception {
        return Files.readAllBytes(file(name).toPath());
    }

    protected static long countLogs(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
    }

    protected static void assertLogged(String tag, String msg) {
        assertTrue(tag + ": " + msg, countLogs(tag, msg) > 0);
    }
}

/*
 * Drives the game activity the way the launcher hands it over. Each test builds a game directory
 * with save 3, adds a second display, and walks the launcher to Load and slot 3. It then builds
 * the game activity from the intent the launcher started. The tests feed in Back presses and
 * main-looper time. They check the Presentation on display 1, the alert dialog, messages logged
 * under the SDL tag, and shared preferences. mGame keeps the controller, so later lifecycle steps
 * act on the same activity.
 */
package com.fensaza.negatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Presentation;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** The game as the launcher starts it (Load, save 3), with the 1080x1240 bottom screen. */
@RunWith(RobolectricTestRunner.class)
public class NegatronActivityTest {
    /**
     * Set by launched(); tests need it to pause, stop or destroy the activity, which the activity
     * alone can't drive.
     */
    private ActivityController<NegatronActivity> mGame;

    private NegatronActivity launched() throws IOException {
        // Added before either activity is created, so both find display 1 when they build their
        // bottom-screen views.
        ShadowDisplayManager.addDisplay("w1080dp-h1240dp");
        File game = SetupActivityTest.installGame();
        SetupActivityTest.write(new File(game, LauncherPages.fileName(3)), SetupActivityTest.tsk("LV1B", 300));
        SetupActivity launcher = SetupActivityTest.start(null);
        // With a save present, two downs go from Continue to Load. The first A opens Load with
        // slot 3 selected, and the second starts that save.
        SetupActivityTest.press(launcher, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_A);
        // setup() runs create, start and resume, so the activity is resumed when it is returned.
        mGame = Robolectric.buildActivity(NegatronActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        return mGame.get();
    }

    private static void key(Activity a, int action, int code) {
        a.dispatchKeyEvent(new KeyEvent(action, code));
    }

    /**
     * One Back event per action, in the order given, so a test can script a hold or a double
     * press.
     */
    private static void back(Activity a, int... actions) {
        for (int action : actions) key(a, action, KeyEvent.KEYCODE_BACK);
    }

    private static void pass(int ms) {
        // Advances the main looper's clock by ms and runs each task that falls due, so delayed
        // callbacks fire only once their time is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Presentation panel() {
        // The latest dialog of any kind, so tests that open an alert fetch the panel before it
        // appears; otherwise the cast fails.
        return (Presentation) ShadowDialog.getLatestDialog();
    }

    private static Display top() {
        // Display 0, the top screen.
        return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplay(0);
    }

    @Test
    public void screenOn60HzAndThePanelWhileResumed() throws IOException {
        Display.Mode cur = top().getMode();
        int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight();
        // Three modes at the current size (120, 60 and 90 Hz); the activity must pick id 8, the 60
        // Hz one, not the first or the fastest.
        ShadowDisplayManager.setSupportedModes(0, new Display.Mode(7, w, h, 120f),
                new Display.Mode(8, w, h, 60f), new Display.Mode(9, w, h, 90f));
        NegatronActivity a = launched();
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(8, lp.preferredDisplayModeId);
        // The panel is looked for only after 300 ms of main-looper work has run.
        pass(300);
        Presentation p = panel();
        assertEquals(1, p.getDisplay().getDisplayId());
        // No engine: Companion latches and the panel waits.
        assertTrue(CompanionTest.texts(((ViewGroup) p.findViewById(android.R.id.content))
                .getChildAt(0)).containsKey("WAITING FOR THE GAME"));
        // Pausing hides the panel, the "while resumed" half of this test.
        mGame.pause();
        assertFalse(p.isShowing());
    }

    @Test
    public void portMenuByHoldAndByDoublePress() throws IOException {
        NegatronActivity a = launched();
        back(a, KeyEvent.ACTION_DOWN);
        // Held Back opens the menu at exactly 600 ms: nothing at 599, a dialog at 600.
        pass(599);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        pass(1);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Up ends the hold, then two down/up pairs with no time between them make a double press,
        // which reopens the menu.
        back(a, KeyEvent.ACTION_UP, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP, KeyEvent.ACTION_DOWN,
                KeyEvent.ACTION_UP);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A second later the activity still isn't finishing, so neither gesture was handed on as a
        // plain Back.
        pass(1000);
        assertFalse(a.isFinishing());
    }

    @Test
    public void aSingleBackIsHandedOnAfterTheGrace() throws IOException {
        NegatronActivity a = launched();
        back(a, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP);
        // A lone press is passed on only after 350 ms: not finishing at 349, finishing at 350.
        pass(349);
        assertFalse(a.isFinishing());
        pass(1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aMenuRowIsStored() throws IOException {
        NegatronActivity a = launched();
        // Fetched before the menu opens, because the alert then becomes the latest dialog.
        Presentation p = panel();
        back(a, KeyEvent.ACTION_DOWN);
        pass(600);
        // Row 0 writes bottom_panel; the read defaults to true, so false proves the write, and the
        // panel closes at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(a.getSharedPreferences("negatron", 0).getBoolean("bottom_panel", true));
        assertFalse(p.isShowing());
    }

    @Test
    public void topScreenOffSuspendsAndOnResumes() throws IOException {
        launched();
        shadowOf(top()).setState(Display.STATE_OFF);
        // pass(0) runs only what is due now, without moving the clock, which is enough for the
        // display-state change to be handled.
        pass(0);
        assertEquals("pauseNativeThread", lastSdl());
        assertFalse(panel().isShowing());
        shadowOf(top()).setState(Display.STATE_ON);
        pass(0);
        assertEquals("resumeNativeThread", lastSdl());
        assertTrue(panel().isShowing());
    }

    private static String lastSdl() {
        List<ShadowLog.LogItem> sdl = ShadowLog.getLogsForTag("SDL");
        // Throws if nothing was logged under the tag, since get(-1) is out of range.
        return sdl.get(sdl.size() - 1).msg;
    }

    @Test
    public void theLauncherComesBackOnItsPage() throws IOException {
        NegatronActivity a = launched();
        a.finish();
        // Teardown after finish must kill the process and start the launcher with from_game, and
        // the launcher then opens on Load, the page this game was started from.
        mGame.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent back = shadowOf(a).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("from_game", false));
        SetupActivity launcher = SetupActivityTest.start(back);
        assertEquals("load", launcher.mModel.page().id);
    }
}

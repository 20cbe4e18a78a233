package com.fensaza.negatron;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Presentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The app started as its users start it, with Robolectric as the handheld: a 1920x1080 top screen
 * and a 1080x1240 bottom screen, the launcher launched, then the keys of -Dkeys pressed in order.
 * It is run by name (mvn -q test -Dtest=Start -Dkeys="down a"), not by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final File OUT = new File("target/start");
    private static final String[] NAMES = {"up", "down", "left", "right", "a", "b", "y", "l", "r", "back"};
    private static final int[] CODES = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BACK};

    private ActivityController<? extends Activity> mNow;
    private Toast mToast;
    /** What the app asked of the host during a key: told after that key's line. */
    private final StringBuilder mAsked = new StringBuilder();

    @Test
    public void run() throws Exception {
        ShadowDisplayManager.addDisplay("w1080dp-h1240dp");
        OUT.mkdirs();
        for (File f : OUT.listFiles()) f.delete();
        String game = System.getProperty("game");
        // The files put on the device before the app starts.
        File onDevice = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "game");
        if (game != null) new ProcessBuilder("cp", "-r", game, onDevice.getPath()).inheritIO().start().waitFor();
        mNow = Robolectric.buildActivity(SetupActivity.class).setup();
        show(0, "start");
        String[] keys = System.getProperty("keys", "").trim().split("\\s+");
        for (int i = 0; i < keys.length && mNow != null && !keys[i].isEmpty(); i++) {
            boolean hold = keys[i].startsWith("hold:");
            press(CODES[Arrays.asList(NAMES).indexOf(keys[i].substring(hold ? 5 : 0))], hold);
            follow();
            show(i + 1, keys[i]);
        }
    }

    /**
     * Down and up to the window that has the keys when it goes down: a dialog on the top screen
     * while one is up, else the activity. A hold repeats as the platform's does, as a long press.
     */
    private void press(int code, boolean hold) {
        Window.Callback to = mNow.get();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() || d instanceof Presentation) continue;
            to = d;
            // A key leaves touch mode, and the dialog's first row takes the focus. A dialog takes
            // no gamepad A or B: they fall back to DPAD_CENTER and BACK, as the platform's key map
            // has them.
            d.getWindow().getDecorView().requestFocusFromTouch();
            if (code == KeyEvent.KEYCODE_BUTTON_A) code = KeyEvent.KEYCODE_DPAD_CENTER;
            if (code == KeyEvent.KEYCODE_BUTTON_B) code = KeyEvent.KEYCODE_BACK;
        }
        long t = SystemClock.uptimeMillis();
        to.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        if (hold) {
            idle(500);
            to.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS));
            idle(500);
        }
        to.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        idle(500);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Goes on in the activity the app started, ending the old one as the platform would. */
    private void follow() throws Exception {
        Intent next = started();
        if (next == null && mNow.get().isFinishing()) {
            mNow.pause().stop().destroy(); // its onDestroy may start the next one
            next = started();
            mNow = next == null ? null : launch(next);
            return;
        }
        if (next == null) return;
        mNow.pause();
        ActivityController<? extends Activity> old = mNow;
        mNow = launch(next);
        if (old.get().isFinishing()) old.stop().destroy(); else old.stop();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent next) throws Exception {
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
    }

    /** The app's own activity it started, if any; documents asked for are answered, shares printed. */
    private Intent started() {
        Intent own = null;
        ShadowActivity shadow = shadowOf(mNow.get());
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) {
            Intent i = r.intent;
            String action = String.valueOf(i.getAction());
            if (action.equals(Intent.ACTION_CHOOSER)) i = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (action.equals(Intent.ACTION_OPEN_DOCUMENT) || action.equals(Intent.ACTION_CREATE_DOCUMENT)) {
                Uri file = Uri.fromFile(new File(System.getProperty("file", "target/start/document")));
                mAsked.append("  " + action + " answered with " + file + "\n");
                shadow.receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(file));
            } else if (Intent.ACTION_SEND.equals(i.getAction())) {
                mAsked.append("  share " + i.getType() + ": " + i.getExtras() + "\n");
            } else if (i.getComponent() != null) {
                own = i;
            }
        }
        shadow.clearNextStartedActivities();
        return own;
    }

    /** Saves both screens as PNG files and prints what they say. */
    private void show(int step, String key) throws Exception {
        String name = String.format("%02d-%s", step, key.replace(':', '-'));
        if (mNow == null) {
            System.out.print(name + ": the app has closed\n" + mAsked);
            return;
        }
        Activity a = mNow.get();
        StringBuilder line = new StringBuilder(name + ": " + a.getClass().getSimpleName());
        if (a instanceof SetupActivity) {
            LauncherModel m = ((SetupActivity) a).mModel;
            line.append(" page \"").append(m.page().title).append("\" row \"")
                    .append(m.selected() == null ? "" : m.selected().label).append('"');
        }
        png(a.getWindow().getDecorView(), a.getWindowManager().getDefaultDisplay(), name + "-top");
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof Presentation && d.isShowing() && ((Presentation) d).getDisplay().getDisplayId() != 0) {
                png(d.getWindow().getDecorView(), ((Presentation) d).getDisplay(), name + "-bottom" + ++n);
            }
        }
        System.out.print(line + ", " + n + " window(s) on the bottom screen\n" + mAsked);
        mAsked.setLength(0);
        if (ShadowToast.getLatestToast() != mToast) {
            mToast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            ShadowAlertDialog s = shadowOf(alert);
            System.out.println("  dialog: " + s.getTitle() + " " + Arrays.toString(s.getItems()) + " " + s.getMessage());
        }
    }

    /** A window drawn at its display's size: nothing draws by itself here. */
    private static void png(View v, Display d, String name) throws Exception {
        DisplayMetrics m = new DisplayMetrics();
        d.getRealMetrics(m);
        v.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, m.widthPixels, m.heightPixels);
        Bitmap b = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Drives the launcher's settings page with key presses and checks what each row writes:
 * preferences in "negatron", files under the game or app directories, and the row's shown value.
 * settings(row) opens the page from the main menu and moves down to a row. pick() presses A there
 * and answers the open-document request with a file. The last test calls LauncherPages' step
 * functions directly, checking that they wrap at both ends and what they return for a value they
 * don't know.
 */
package com.fensaza.negatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/** The settings page through the launcher, and the choices' cycles. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private File mGame;

    @Before
    public void installGame() throws IOException {
        mGame = SetupActivityTest.installGame();
    }

    private static void press(SetupActivity a, int key, int times) {
        // Each press is a down/up pair, repeated times times.
        for (int i = 0; i < times; i++) SetupActivityTest.press(a, key);
    }

    /** The launcher on its settings page, with row n selected. */
    private static SetupActivity settings(int row) {
        SetupActivity a = SetupActivityTest.start(null);
        // Four downs and A reach Settings from the row the menu opens on, as the page check
        // confirms.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, 4);
        press(a, KeyEvent.KEYCODE_BUTTON_A, 1);
        assertEquals("settings", a.mModel.page().id);
        // Rows are counted from the first settings row, selected on entry.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, row);
        return a;
    }

    /** Answers the picker that row's A opened with this file. */
    private static void pick(SetupActivity a, File f) {
        press(a, KeyEvent.KEYCODE_BUTTON_A, 1);
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        // The result is delivered straight back; the box-art test reads the copy right after,
        // while the HD test joins mWork itself.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    private static File picture(File f) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 4x3, so a test can tell which picture was loaded by its width or height.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void toggleAndStepStored() {
        SetupActivity a = settings(0);
        SharedPreferences prefs = a.getSharedPreferences("negatron", 0);
        // Row 0 is widescreen; one A stores false, read with default true so false proves a write,
        // and shows OFF.
        press(a, KeyEvent.KEYCODE_BUTTON_A, 1);
        assertFalse(prefs.getBoolean("widescreen", true));
        assertEquals("OFF", a.mModel.selected().value);
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, 4);
        assertEquals("lod", a.mModel.selected().id);
        // Four downs reach lod; right stores "3", and two L1 presses step it back to "1".
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        assertEquals("3", prefs.getString("draw_distance", null));
        press(a, KeyEvent.KEYCODE_BUTTON_L1, 2);
        assertEquals("1", prefs.getString("draw_distance", null));
        // Rebuilt in place: the same row stays selected.
        assertEquals("1X", a.mModel.selected().value);
    }

    @Test
    public void boxArtSetAndCleared() throws IOException {
        assertTrue(new File(mGame, "png").mkdirs());
        picture(new File(mGame, "png/b.png"));
        SetupActivity a = settings(7);
        // png/b.png in the game directory is the art shown before any box art is chosen.
        assertEquals(4, ((Bitmap) a.mModel.art).getWidth());
        assertNull(a.mModel.boxArt);
        pick(a, picture(new File(mGame, "mine.png")));
        // The chosen picture is copied to launcher/boxart in the external files directory and
        // loaded from there.
        File copy = new File(a.getExternalFilesDir(null), "launcher/boxart");
        assertTrue(copy.isFile());
        assertEquals(3, ((Bitmap) a.mModel.boxArt).getHeight());
        // Loaded again on the next start.
        assertTrue(settings(8).mModel.boxArt instanceof Bitmap);
        // Row 8, one below box art, clears it: the copy is deleted and the loaded art dropped.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, 1);
        press(a, KeyEvent.KEYCODE_BUTTON_A, 1);
        assertFalse(copy.exists());
        assertNull(a.mModel.boxArt);
    }

    @Test
    public void hdPackInstalledAndRemoved() throws Exception {
        // 3 << 19 is 1,572,864 bytes, seeded random so it stays large inside the zip.
        byte[] big = new byte[3 << 19];
        new Random(1).nextBytes(big);
        // Two entries: one png picture and one omt picture.
        File zip = HdPackTest.zip(new File(mGame, "hd.zip"), "png/big.png", big, "omt/items/1.png", new byte[1]);
        SetupActivity a = settings(9);
        assertEquals("hd", a.mModel.selected().id);
        pick(a, zip);
        a.mWork.join();
        // After the worker ends, one main-looper task leaves progress strictly between 0 and 1;
        // idle() then runs the rest, up to the toast.
        shadowOf(Looper.getMainLooper()).runOneTask();
        float at = a.mModel.selected().progress;
        assertTrue(at > 0 && at < 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HD texture pack installed: 1 omt, 1 png and 0 model pictures.",
                ShadowToast.getTextOfLatestToast());
        // Two pictures on disk, matching the toast's 1 omt and 1 png.
        assertEquals(2, HdPack.count(mGame));
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, 1);
        assertEquals("hd_remove", a.mModel.selected().id);
        press(a, KeyEvent.KEYCODE_BUTTON_A, 1);
        assertEquals(0, HdPack.count(mGame));
        // After removal, item 12 of the rebuilt page is shown disabled.
        assertFalse(a.mModel.page().items.get(12).enabled);
    }

    @Test
    public void stepCycles() {
        // Energy wraps from c to a and back.
        assertEquals("a", LauncherPages.energyStep("c", 1));
        assertEquals("c", LauncherPages.energyStep("a", -1));
        // Holo's "off" sits just below a, and an unknown value steps to b.
        assertEquals("off", LauncherPages.holoStep("a", -1));
        assertEquals("a", LauncherPages.holoStep("off", 1));
        assertEquals("b", LauncherPages.holoStep("?", 1));
        assertEquals("1", LauncherPages.lodStep("3", 1));
        assertEquals("3", LauncherPages.lodStep("1", -1));
        // An unknown draw distance steps to "3", and an unknown theme stepped back gives yokian.
        assertEquals("3", LauncherPages.lodStep("?", 1));
        assertEquals("retroville", LauncherPages.panelThemeStep("auto", 1));
        assertEquals("auto", LauncherPages.panelThemeStep("retroville", -1));
        assertEquals("yokian", LauncherPages.panelThemeStep("?", -1));
    }
}

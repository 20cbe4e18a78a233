/*
 * Starts the launcher under Robolectric against a game directory built here, presses keys on it,
 * and checks its model and the intent it starts. The static helpers installGame, write, tsk, start
 * and press are shared with the other launcher and game tests, so they keep no state of their own.
 * setUp makes the directory before each test. save() adds a numbered save with a chosen
 * modification time, which lets tests order saves.
 */
package com.fensaza.negatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;
import android.content.Intent;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The launcher as the app starts it, with a game directory and saves made here. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private File mGame;

    @Before
    public void setUp() throws IOException {
        mGame = installGame();
    }

    /** The game directory, with what makes it one: omt/level1.omt. */
    static File installGame() throws IOException {
        File game = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "game");
        // mkdirs must succeed, so this fails if the directory is already there.
        assertTrue(new File(game, "omt").mkdirs());
        write(new File(game, "omt/level1.omt"), new byte[] {1});
        return game;
    }

    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** A save of the game's own layout: level id, health, pose, score, story. */
    static byte[] tsk(String level, int score) {
        // 18 bytes: four level characters, then float 1.0, short 0, the int score and int 3
        // (4+4+2+4+4). A level longer than four characters overflows the buffer, and a shorter one
        // shifts every later field.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(18);
        b.put(level.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        return b.putFloat(1f).putShort((short) 0).putInt(score).putInt(3).array();
    }

    private void save(int n, String level, long time) throws IOException {
        File f = new File(mGame, LauncherPages.fileName(n));
        // Score 100*n tells slots apart; the modification time is what Continue compares.
        write(f, tsk(level, 100 * n));
        assertTrue(f.setLastModified(time));
    }

    static SetupActivity start(Intent intent) {
        // A null intent builds the activity with a default one, and setup() runs it through
        // resume.
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
    }

    static void press(SetupActivity a, int... keys) {
        for (int key : keys) {
            // Down then up with no time between, a plain short press.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    private static Intent started(SetupActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        // Every launch must target the game activity with library name "negatron".
        assertEquals(NegatronActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("negatron", next.getStringExtra(NegatronActivity.EXTRA_LIB));
        return next;
    }

    @Test
    public void mainMenuOnBothScreens() {
        // Display 1, on which the launcher must also show a LauncherView in a Presentation.
        ShadowDisplayManager.addDisplay("w1080dp-h1240dp");
        SetupActivity a = start(null);
        assertEquals("main", a.mModel.page().id);
        // A debuggable build shows the Test row.
        assertEquals("test", a.mModel.page().items.get(6).id);
        assertTrue(a.findViewById(android.R.id.content) != null);
        assertTrue(((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)
                instanceof LauncherView);
        Presentation bottom = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(bottom.isShowing());
        assertEquals(1, bottom.getDisplay().getDisplayId());
        assertTrue(bottom.findViewById(android.R.id.content) != null);
        assertTrue(((android.view.ViewGroup) bottom.findViewById(android.R.id.content)).getChildAt(0)
                instanceof LauncherView);
    }

    @Test
    public void continueStartsTheNewestSave() throws IOException {
        save(2, "LEV1", 1_000_000_000L);
        save(5, "LEV2", 2_000_000_000L);
        SetupActivity a = start(null);
        press(a, KeyEvent.KEYCODE_BUTTON_A);
        Intent game = started(a);
        // Slot 5 has the later time, so Continue starts it, and the game is told to return to
        // main.
        assertEquals("5", game.getStringExtra(NegatronActivity.EXTRA_START));
        assertEquals("main", game.getStringExtra("return_to"));
    }

    @Test
    public void newGameAfterConfirm() {
        SetupActivity a = start(null);
        // No save: Continue can't be selected, so New is the first row.
        press(a, KeyEvent.KEYCODE_BUTTON_A);
        // A on New opens a confirm page, also with id "new"; the row that starts the game lies one
        // up from where the page opens.
        assertEquals("new", a.mModel.page().id);
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        press(a, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("new", started(a).getStringExtra(NegatronActivity.EXTRA_START));
    }

    @Test
    public void loadStartsTheChosenSave() throws IOException {
        save(3, "LV1B", 1_000_000_000L);
        SetupActivity a = start(null);
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        press(a, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("load", a.mModel.page().id);
        assertEquals("slot:3", a.mModel.selected().id);
        // Load opens on slot 3, the only save; A starts it, and the game returns to load.
        press(a, KeyEvent.KEYCODE_BUTTON_A);
        Intent game = started(a);
        assertEquals("3", game.getStringExtra(NegatronActivity.EXTRA_START));
        assertEquals("load", game.getStringExtra("return_to"));
    }

    @Test
    public void returnToReopensItsPage() throws IOException {
        SetupActivity a = start(new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class)
                .putExtra("from_game", true).putExtra("return_to", "load"));
        assertEquals("load", a.mModel.page().id);
        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals("main", a.mModel.page().id);
    }
}

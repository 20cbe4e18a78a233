/*
 * Tests save export and import through the launcher's saves page and the Load page. Each
 * document-picker request is answered with a file under the cache directory. pick() checks the
 * request's action, delivers the file, waits for the launcher's background thread and drains the
 * main looper, so the asserts that follow see finished work. Each test gets a fresh game directory
 * (mGame) and an empty "picked" directory (mOut). The last tests call LauncherPages' helpers
 * directly: slot names, the save reader and level ids.
 */
package com.fensaza.negatron;

import static com.fensaza.negatron.SetupActivityTest.press;
import static com.fensaza.negatron.SetupActivityTest.tsk;
import static com.fensaza.negatron.SetupActivityTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/** Saves exported and imported through the launcher's pages and the document picker. */
@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    private File mGame;
    private File mOut;

    @Before
    public void installGame() throws IOException {
        mGame = SetupActivityTest.installGame();
        mOut = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        // mkdirs returns false if the directory can't be made or already exists, so the assert
        // also proves each test starts with it empty.
        assertTrue(mOut.mkdirs());
    }

    private File save(int n) {
        // The file for slot n, named as the launcher names it.
        return new File(mGame, LauncherPages.fileName(n));
    }

    /** Answers the picker that the launcher asked for with this file, and waits for the work. */
    private static Intent pick(SetupActivity a, String action, File f) throws InterruptedException {
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        // Checks open versus create, so an export that asks to open (or the reverse) fails here.
        assertEquals(action, ask.getAction());
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // mWork is only joined when set, so actions that ran without a thread pass; idle() then
        // runs what the thread posted to the main looper.
        if (a.mWork != null) a.mWork.join();
        shadowOf(Looper.getMainLooper()).idle();
        return ask;
    }

    private static SetupActivity savesPage() {
        SetupActivity a = SetupActivityTest.start(null);
        // continue (greyed without saves), new, load, saves
        while (!a.mModel.selected().id.equals("saves")) press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        press(a, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("saves", a.mModel.page().id);
        return a;
    }

    @Test
    public void exportThenImport() throws Exception {
        write(save(2), tsk("LEV1", 200));
        write(save(5), tsk("LEV2", 500));
        SetupActivity a = savesPage();
        File zip = new File(mOut, "saves.zip");
        press(a, KeyEvent.KEYCODE_BUTTON_A);
        pick(a, Intent.ACTION_CREATE_DOCUMENT, zip);
        // After the export, slot 2 is changed and slot 5 deleted, so the import's effect on both
        // is visible.
        write(save(2), tsk("LEV3", 7));
        assertTrue(save(5).delete());

        // Down then A moves from Export to Import.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        pick(a, Intent.ACTION_OPEN_DOCUMENT, zip);
        assertEquals("import", a.mModel.page().id);
        // Only slot 2 exists on disk, so it is the only save named; slot 5 is gone and isn't
        // counted.
        assertEquals("Replaces 1 save you have: game 2.", a.mModel.page().warning);
        // Cancel is the first row; slot 2 still holding LEV3 proves nothing was written.
        press(a, KeyEvent.KEYCODE_BUTTON_A); // Cancel
        assertArrayEquals(tsk("LEV3", 7), Files.readAllBytes(save(2).toPath()));

        press(a, KeyEvent.KEYCODE_BUTTON_A);
        pick(a, Intent.ACTION_OPEN_DOCUMENT, zip);
        // The second row replaces, restoring both slots to their exported bytes and returning to
        // the saves page.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A); // Import and replace
        assertEquals("saves", a.mModel.page().id);
        assertArrayEquals(tsk("LEV1", 200), Files.readAllBytes(save(2).toPath()));
        assertArrayEquals(tsk("LEV2", 500), Files.readAllBytes(save(5).toPath()));
        // The Load page reads the saves again.
        press(a, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_DOWN);
        // One down on Load lands on slot 5, which exists only after the import, so the page reread
        // the directory.
        assertEquals("slot:5", a.mModel.selected().id);
    }

    @Test
    public void unnumberedSaveIntoAChosenSlot() throws Exception {
        write(save(3), tsk("LEV1", 300));
        File junk = new File(mOut, "junk.tsk");
        // Four bytes that hold no save, used to test the refusal path.
        write(junk, new byte[] {'P', 'K', 0, 0});
        File mine = new File(mOut, "mine.tsk");
        write(mine, tsk("LV1B", 9));
        SetupActivity a = savesPage();
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        pick(a, Intent.ACTION_OPEN_DOCUMENT, junk);
        // A file with no save gives a toast naming it and leaves the saves page open.
        assertEquals("No save in junk.tsk.", ShadowToast.getTextOfLatestToast());
        assertEquals("saves", a.mModel.page().id);

        press(a, KeyEvent.KEYCODE_BUTTON_A);
        pick(a, Intent.ACTION_OPEN_DOCUMENT, mine);
        // A save with no slot number in its name opens import_to to choose a slot.
        assertEquals("import_to", a.mModel.page().id);
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        // The warning names game 3, so two downs chose slot 3, and slot 3 still holds LEV1 until
        // the replace is confirmed.
        assertEquals("Replaces 1 save you have: game 3.", a.mModel.page().warning);
        assertArrayEquals(tsk("LEV1", 300), Files.readAllBytes(save(3).toPath()));
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("saves", a.mModel.page().id);
        assertArrayEquals(tsk("LV1B", 9), Files.readAllBytes(save(3).toPath()));
    }

    @Test
    public void oneSlotExported() throws Exception {
        write(save(4), tsk("LEV2", 400));
        SetupActivity a = SetupActivityTest.start(null);
        // Two downs and A open Load, where the only save, slot 4, is selected.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("slot:4", a.mModel.selected().id);
        File y = new File(mOut, "y.tsk");
        press(a, KeyEvent.KEYCODE_BUTTON_Y);
        Intent ask = pick(a, Intent.ACTION_CREATE_DOCUMENT, y);
        // Y exports the selected slot, and the picker is offered the slot's own file name as the
        // title.
        assertEquals("JimmyGame4.tsk", ask.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(tsk("LEV2", 400), Files.readAllBytes(y.toPath()));

        // Held, A exports too, and doesn't start the game.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        a.dispatchKeyEvent(down);
        // A repeat 600 ms after the down, flagged long press, then the up: a held A exports, and
        // the game isn't started, since the activity isn't finishing.
        a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 600, 1, KeyEvent.FLAG_LONG_PRESS));
        a.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        File held = new File(mOut, "held.tsk");
        pick(a, Intent.ACTION_CREATE_DOCUMENT, held);
        assertArrayEquals(tsk("LEV2", 400), Files.readAllBytes(held.toPath()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void slotOfAndExported() {
        // Matching ignores case and takes 10 as a two-digit slot.
        assertEquals(10, LauncherPages.slotOf("JimmyGame10.tsk"));
        assertEquals(3, LauncherPages.slotOf("jimmygame3.TSK"));
        for (String no : Arrays.asList("JimmyGame0.tsk", "JimmyGame11.tsk", "JimmyGame01.tsk",
                "saves/JimmyGame1.tsk", "JimmyGame1.tsk.zip", "mine.tsk")) {
            // Slot 0, slot 11, a leading zero, a path, an extra suffix and a foreign name are each
            // refused, and none counts as exported.
            assertEquals(no, -1, LauncherPages.slotOf(no));
            assertFalse(no, LauncherPages.exported(no));
        }
        assertTrue(LauncherPages.exported("JimmyGame1.tsk"));
    }

    @Test
    public void readTskRefusesShortAndUnknownSaves() {
        LauncherPages.Slot s = new LauncherPages.Slot();
        // 17 bytes, one short of tsk()'s 18, must leave the slot absent.
        LauncherPages.readTsk(new ByteArrayInputStream(Arrays.copyOf(tsk("LEV1", 5), 17)), s);
        assertFalse(s.present);
        s = new LauncherPages.Slot();
        // An unknown level id leaves the slot absent and its level file null.
        LauncherPages.readTsk(new ByteArrayInputStream(tsk("ABCD", 5)), s);
        assertFalse(s.present);
        assertNull(s.gam);
    }

    private static int id(String level) {
        // The big-endian int of the four ISO-8859-1 characters, the same bytes tsk() puts at the
        // front of a save.
        return ByteBuffer.wrap(level.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)).getInt();
    }

    @Test
    public void levelFileAndName() {
        // VR ids keep their own name plus .gam, LEVn and LV1B map to lower-case level files, and
        // VRx3 and LV12 map to null.
        assertEquals("VR03.gam", LauncherPages.levelFile(id("VR03")));
        assertEquals("level4.gam", LauncherPages.levelFile(id("LEV4")));
        assertEquals("level1b.gam", LauncherPages.levelFile(id("LV1B")));
        assertNull(LauncherPages.levelFile(id("VRx3")));
        assertNull(LauncherPages.levelFile(id("LV12")));
        // LV1B names Lab and LEV4 Downtown, while VR03 gets an empty name.
        assertEquals("Lab", LauncherPages.levelName(id("LV1B")));
        assertEquals("Downtown", LauncherPages.levelName(id("LEV4")));
        assertEquals("", LauncherPages.levelName(id("VR03")));
    }
}

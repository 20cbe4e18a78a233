/*
 * Installs the game through the launcher's install row and checks the files content provider that
 * serves it. pick starts the launcher with no game, presses A on the install row, and answers the
 * document picker with a file URI. The import then runs on a.mWork, which a test joins before
 * draining the main looper. game sets up an installed game and writes secret.txt beside its
 * folder. The provider tests check that the provider refuses writes and refuses paths that leave
 * the game folder.
 */
package com.fensaza.negatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The game installed from its disc image (the importer's stand-in), and the provider's rules. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /**
     * The provider's authority; file paths are appended to it relative to the game folder, as in
     * FILES + "/omt/level1.omt".
     */
    private static final String FILES = "content://com.fensaza.negatron.files";

    /** Starts the launcher with no game, and picks this file on its install row. */
    private static SetupActivity pick(File image) {
        SetupActivity a = SetupActivityTest.start(null);
        // With no game installed, the launcher opens on the install page.
        assertEquals("install", a.mModel.page().id);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // Started for a result, so receiveResult below can answer it as the picker would.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        return a;
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            // ISO-8859-1 maps each byte to one char, so file contents come back unchanged whatever
            // they hold.
            return new String(i.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void importBringsUpTheMainMenuOnTheInstalledGame() throws Exception {
        SetupActivity a = pick(new File(getClass().getResource("/game.iso").toURI()));
        List<String> shown = new ArrayList<>();
        // Records the first row's value on every model change, which lets the test see that the
        // progress row passed through 100%.
        a.mModel.listen(() -> shown.add(a.mModel.page().items.get(0).value));
        // The import runs on mWork; join waits up to 10,000 ms for it.
        a.mWork.join(10_000);
        // Runs what the worker posted to the main thread, so the listener and the page switch have
        // happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.contains("100%"));
        assertEquals("main", a.mModel.page().id);

        // Only the game's folder, names as the game reads them.
        ContentResolver r = a.getContentResolver();
        Set<String> listed = new HashSet<>();
        // Column 0 holds each file's path relative to the game folder.
        try (Cursor c = r.query(Uri.parse(FILES), null, null, null, null)) {
            while (c.moveToNext()) listed.add(c.getString(0));
        }
        // Only files under the game's folder are listed, with lower-case names.
        assertEquals(Set.of("omt/level1.omt", "gam/vr/vr03.gam"), listed);
        assertEquals("level one\n", read(r.openInputStream(Uri.parse(FILES + "/omt/level1.omt"))));
    }

    @Test
    public void aFileThatIsNotADiscImageIsRefused() throws Exception {
        File notIso = new File(RuntimeEnvironment.getApplication().getCacheDir(), "game.zip");
        // 40,000 zero bytes, which the importer refuses as not a disc image.
        Files.write(notIso.toPath(), new byte[40_000]);
        SetupActivity a = pick(notIso);
        // No worker was started: the file was refused before any import began.
        assertNull(a.mWork);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not a disc image"));
        assertEquals("install", a.mModel.page().id);
    }

    /** A game directory made here, with a file beside it that the provider must not hand out. */
    private static ContentResolver game() throws Exception {
        SetupActivityTest.installGame();
        File ext = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // secret.txt sits next to the game folder, so any path that reaches it has left the
        // folder.
        Files.write(new File(ext, "secret.txt").toPath(), new byte[] {2});
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void providerIsReadOnly() throws Exception {
        ContentResolver r = game();
        Uri level = Uri.parse(FILES + "/omt/level1.omt");
        // Reading is allowed, and the descriptor is closed straight away.
        r.openFileDescriptor(level, "r").close();
        // Each mode that writes, truncates or appends must throw SecurityException; a mode that
        // opens makes fail report which one.
        for (String mode : new String[] {"w", "rw", "wa", "rwt"}) {
            try {
                r.openFileDescriptor(level, mode);
                fail(mode);
            } catch (SecurityException expected) {
            }
        }
        // insert, update and delete must each throw UnsupportedOperationException.
        List<Runnable> writes = List.of(
                () -> r.insert(Uri.parse(FILES), new ContentValues()),
                () -> r.update(level, new ContentValues(), null, null),
                () -> r.delete(level, null, null));
        for (Runnable w : writes) {
            try {
                w.run();
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }
    }

    @Test
    public void providerKeepsToTheGameDirectory() throws Exception {
        ContentResolver r = game();
        File ext = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // A link inside game/ that points to secret.txt outside it.
        Files.createSymbolicLink(new File(ext, "game/link.txt").toPath(), new File(ext, "secret.txt").toPath());
        // A leading "..", a ".." after a subfolder and the link must each fail with
        // FileNotFoundException.
        for (String out : new String[] {"/../secret.txt", "/omt/../../secret.txt", "/link.txt"}) {
            try {
                r.openFileDescriptor(Uri.parse(FILES + out), "r");
                fail(out);
            } catch (java.io.FileNotFoundException expected) {
            }
        }
        try (Cursor c = r.query(Uri.parse(FILES), null, null, null, null)) {
            // Even with link.txt inside the folder, the listing has a single entry.
            assertEquals(1, c.getCount());
        }
    }
}

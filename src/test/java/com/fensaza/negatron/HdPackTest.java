package com.fensaza.negatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The HD texture pack's rules: which names it takes, and what a bad zip leaves behind. */
@RunWith(RobolectricTestRunner.class)
public class HdPackTest {

    /** A zip of these entries: name, data, name, data... */
    static File zip(File f, Object... entries) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                z.write((byte[]) entries[i + 1]);
            }
        }
        return f;
    }

    private static HdPack.Result install(File data, Object... entries) throws IOException {
        File z = zip(new File(data, "pack.zip"), entries);
        return HdPack.install(RuntimeEnvironment.getApplication(), Uri.fromFile(z), data, z.length(), p -> { });
    }

    @Test
    public void packPathLayouts() {
        // Leading folders and backslashes don't matter; the database is lower-cased.
        assertEquals("omt/items/0042.png", HdPack.packPath("Pack\\OMT\\Items\\0042.png"));
        assertEquals("png/Title.PNG", HdPack.packPath("up/png/Title.PNG"));
        assertEquals("grn/jimmy_3.png", HdPack.packPath("GRN/jimmy_3.png"));
        for (String refused : new String[] {"omt/items/a42.png", "omt/0042.png", "grn/jimmy.png",
                "png/.png", "png/readme.txt", "title.png"}) {
            assertNull(refused, HdPack.packPath(refused));
        }
    }

    @Test
    public void installKeepsThePackOrRefuses() throws IOException {
        File data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data");
        assertTrue(data.mkdirs());
        byte[] pic = {1, 2, 3};
        // ../ names stay inside hd/: only the pictures' own layout is kept.
        HdPack.Result r = install(data, "../../png/a.png", pic, "omt/items/7.png", pic, "read.me", pic);
        assertNull(r.error);
        assertEquals(1, r.png);
        assertEquals(1, r.skipped);
        assertTrue(new File(data, "hd/png/a.png").isFile());
        assertFalse(new File(data.getParentFile(), "png/a.png").exists());
        assertEquals(2, HdPack.count(data));

        // A zip with no pictures is refused and leaves the installed pack as it was.
        r = install(data, "readme.txt", pic);
        assertTrue(r.message(), r.message().startsWith("That zip isn't an HD texture pack"));
        assertEquals(2, HdPack.count(data));
        assertFalse(new File(data, "hd.import").exists());

        // Not enough room for the pack: nothing is read.
        r = HdPack.install(RuntimeEnvironment.getApplication(), Uri.parse("file:///none.zip"), data,
                1L << 50, p -> { throw new AssertionError(); });
        assertTrue(r.message(), r.message().startsWith("Not enough free space"));
        assertEquals(2, HdPack.count(data));
    }
}

/*
 * Plain JUnit tests, run without Robolectric, of LauncherModel's selection moves and of how
 * LauncherPages reads save slots from a folder. The first test builds a page by hand. The slot
 * tests write into a TemporaryFolder either a slots.txt table or the game's own save files, named
 * by LauncherPages.fileName. They then check the Slot array and which slot newest picks.
 */
package com.fensaza.negatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The rules the launcher's pages rest on: moving the selection, and the saves. */
public class LauncherRulesTest {
    /**
     * A fresh folder for each test, removed afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void movesSkipRowsThatCantBeSelectedAndWrap() {
        LauncherModel m = new LauncherModel();
        LauncherModel.Page p = new LauncherModel.Page("p", "P");
        // Hint rows and disabled rows cannot be selected, so push lands on a, the first row that
        // can.
        p.add("hint", "Hint", null).hint = true;
        p.add("a", "A", null);
        p.add("off", "Off", null).enabled = false;
        p.add("b", "B", null);
        m.push(p);
        assertEquals("a", m.selected().id);
        m.move(+1);
        assertEquals("b", m.selected().id);
        // Moving forward from b wraps to a, past the hint and the disabled row; moving back from a
        // wraps to b.
        m.move(+1);
        assertEquals("a", m.selected().id);
        m.move(-1);
        assertEquals("b", m.selected().id);
        // select refuses the disabled row at index 2 and keeps b.
        assertFalse(m.select(2));
        assertEquals("b", m.selected().id);
        // pop returns false when only one page has been pushed.
        assertFalse(m.pop());
    }

    @Test
    public void slotsFromSlotsTxtOnly() throws IOException {
        File dir = tmp.getRoot();
        // A save file for slot 4 exists, but slots.txt decides: s[4] stays absent.
        SetupActivityTest.write(new File(dir, LauncherPages.fileName(4)), SetupActivityTest.tsk("LEV1", 9));
        // Tab-separated columns as the header line names them, and # lines are skipped. The array
        // has 11 entries, 0 to 10, so row 11 has no place in it. Row 3's empty name falls back to
        // the file stem VR03. Its "none" score becomes -1 and its "later" time becomes 0.
        SetupActivityTest.write(new File(dir, "slots.txt"), ("# slot\tx\tname\tgam\tscore\ttime\tstory\n"
                + "2\tx\tSchool\tlevel2.gam\t150\t1700000000\t7\n"
                + "11\tx\tFar\tlevel3.gam\t1\t1\n"
                + "3\tx\t\tVR03.gam\tnone\tlater\n").getBytes(StandardCharsets.ISO_8859_1));
        LauncherPages.Slot[] s = LauncherPages.slots(dir);
        assertEquals(11, s.length);
        assertTrue(s[2].present);
        assertEquals("School", s[2].level());
        assertEquals(150, s[2].score);
        // The time column is in seconds and is stored in milliseconds: 1700000000 becomes
        // 1700000000000.
        assertEquals(1700000000000L, s[2].time);
        assertEquals(7, s[2].story);
        assertEquals("VR03", s[3].level());
        assertEquals(-1, s[3].score);
        assertEquals(0, s[3].time);
        assertFalse(s[4].present);
        // newest picks slot 2, the slot with the latest time.
        assertSame(s[2], LauncherPages.newest(s));
    }

    @Test
    public void slotsFromTheGamesOwnSaves() throws IOException {
        File dir = tmp.getRoot();
        File one = new File(dir, LauncherPages.fileName(1));
        // Here the save itself supplies the level code and score; LV1B leads to level1b.gam, named
        // Lab.
        SetupActivityTest.write(one, SetupActivityTest.tsk("LV1B", 42));
        // With no slots.txt, a slot's time is the file's modification time.
        assertTrue(one.setLastModified(2_000_000_000L));
        File ten = new File(dir, LauncherPages.fileName(10));
        SetupActivityTest.write(ten, SetupActivityTest.tsk("LEV5", 7));
        assertTrue(ten.setLastModified(3_000_000_000L));
        // Content that is not a save leaves slot 2 absent.
        SetupActivityTest.write(new File(dir, LauncherPages.fileName(2)), "XXXX".getBytes(StandardCharsets.ISO_8859_1));
        LauncherPages.Slot[] s = LauncherPages.slots(dir);
        assertTrue(s[1].present);
        assertEquals("level1b.gam", s[1].gam);
        assertEquals("Lab", s[1].level());
        assertEquals(42, s[1].score);
        assertEquals(2_000_000_000L, s[1].time);
        assertFalse(s[2].present);
        // Slot 10's later modification time makes it the newest.
        assertSame(s[10], LauncherPages.newest(s));
        // An empty folder gives no newest slot.
        assertNull(LauncherPages.newest(LauncherPages.slots(tmp.newFolder())));
    }
}

package com.fensaza.negatron;

import java.util.Date;
import java.util.Locale;

/**
 * What the launcher says: the page definitions (titles, items, help sentences,
 * footers) and the save-slot model. The model builds the pages from these.
 */
final class LauncherPages {

    /** One save slot (Jimmy's JimmyGame&lt;n&gt;.tsk, game order), for the Load page. */
    static final class Slot
    {
        int     number;       // 1..10
        boolean present;
        long    time;         // save time (ms)
        String  levelName = ""; // "Neighborhood" etc, when it is one of ours
        String  gam = "";       // the level file, source of truth
        long    score = -1;
        int     story = -1;   // game state: how far the story had come

        /** The level: the game's name when it is one of ours, else the gam's. */
        String level()
        {
            // A name from the game's own table wins. Otherwise the gam is shown without ".gam",
            // matched in any case, so "VR03.gam" shows as "VR03".
            if (levelName.length() > 0)
            {
                return levelName;
            }
            return gam.toLowerCase(Locale.ROOT).endsWith(".gam")
                    ? gam.substring(0, gam.length() - 4) : gam;
        }

        /** The slot's page, one line per row. */
        String[] detail()
        {
            String title = "GAME " + number;
            if (!present)
            {
                return new String[] { title, "EMPTY" };
            }
            java.util.ArrayList<String> d = new java.util.ArrayList<String>();
            d.add(title);
            d.add("LEVEL  " + level().toUpperCase(Locale.ROOT));
            // A score of -1 means unknown and hides the row. story and time likewise show only
            // when positive.
            if (score >= 0)
            {
                d.add("POINTS  " + score);
            }
            if (story > 0)
            {
                d.add("OBJECTIVE  " + story);
            }
            if (time > 0)
            {
                // SimpleDateFormat uses the default time zone, so the shown time is local to the
                // device.
                d.add("SAVED  " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
                              .format(new Date(time)));
            }
            return d.toArray(new String[0]);
        }
    }

    /** Number of the game's own save slots. */
    static final int SLOTS = 10;

    static final boolean GAME_LOADS = true;

    private LauncherPages() {}

    /**
     * The ten slots from {@code saveDir}: slots.txt when present, else the
     * game's own JimmyGame&lt;n&gt;.tsk files (read in place). Slot n is at
     * index n, index 0 unused.
     */
    static Slot[] slots(java.io.File saveDir)
    {
        // Index 0 is allocated too, as a never-present slot numbered 0, so slot n sits at index n.
        // Loops over the pages start at 1, and newest() skips index 0 because it is not present.
        Slot[] out = new Slot[SLOTS + 1];
        for (int n = 0; n <= SLOTS; n++)
        {
            out[n] = new Slot();
            out[n].number = n;
        }

        java.io.File list = new java.io.File(saveDir, "slots.txt");
        if (list.isFile())
        {
            try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                         new java.io.FileInputStream(list), "ISO-8859-1")))
            {
                // Lines starting with "#" are comments. Lines with fewer than six fields or a slot
                // number outside 1..10 are skipped without any error.
                for (String line; (line = r.readLine()) != null; )
                {
                    if (line.startsWith("#"))
                    {
                        continue;
                    }
                    // The -1 limit keeps trailing empty fields, so a line whose last columns are
                    // blank still counts six fields. Field 1 is never read.
                    String[] f = line.split("\t", -1);
                    if (f.length < 6)
                    {
                        continue;
                    }
                    int n = parseInt(f[0], -1);
                    if (n < 1 || n > SLOTS)
                    {
                        continue;
                    }
                    // A later line for the same slot number overwrites the earlier one field by
                    // field. If the later line has only six fields, the story value from the
                    // earlier line stays.
                    Slot s = out[n];
                    s.levelName = f[2].trim();
                    s.gam = f[3].trim();
                    s.score = parseInt(f[4], -1);
                    // slots.txt stores the save time in seconds, and the slot keeps milliseconds.
                    // For example 1700000000 becomes 1700000000000. A time that does not parse
                    // becomes 0, which hides the SAVED row and makes the slot lose every newest()
                    // comparison.
                    s.time = parseLong(f[5]) * 1000L;
                    if (f.length > 6)
                    {
                        s.story = parseInt(f[6], -1);
                    }
                    s.present = true;
                }
            }
            catch (java.io.IOException e)
            {
                // a broken slots.txt: keep what was read so far
            }
            // Once slots.txt exists, it is the only source. No JimmyGame<n>.tsk file is read, even
            // for the slots it leaves empty.
            return out;
        }

        for (int n = 1; n <= SLOTS; n++)
        {
            readTsk(saveDir, out[n]);
        }
        return out;
    }

    /** The most recently saved slot of all, or null if there is none. */
    static Slot newest(Slot[] slots)
    {
        Slot best = null;
        for (Slot s : slots)
        {
            // The strict ">" keeps the lowest-index slot when times tie. Absent slots never win,
            // so an all-empty array gives null.
            if (s.present && (best == null || s.time > best.time))
            {
                best = s;
            }
        }
        return best;
    }

    private static long parseLong(String s)
    {
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (NumberFormatException e)
        {
            // Garbage or an empty field gives 0, which reads as "no time" in the slot.
            return 0;
        }
    }

    /** An Integer.parseInt that never throws on bad text: def on empty or garbage. */
    private static int parseInt(String s, int def)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    /** One game save, the game's own layout: big-endian int level code, float
     *  health, short pose, int score, int story value. */
    private static void readTsk(java.io.File saveDir, Slot s)
    {
        java.io.File f = new java.io.File(saveDir, fileName(s.number));
        if (!f.isFile())
        {
            return;
        }
        try (java.io.InputStream in = new java.io.FileInputStream(f))
        {
            readTsk(in, s);
            if (s.present)
            {
                // The file's modification time stands in for the save time. It is set only for a
                // save that parsed.
                s.time = f.lastModified();
            }
        }
        catch (java.io.IOException e)
        {
            s.present = false;
        }
    }

    /** Parse one .tsk stream into a slot (present stays false on anything off). */
    static void readTsk(java.io.InputStream raw, Slot s)
    {
        try
        {
            java.io.DataInputStream in = new java.io.DataInputStream(raw);
            // DataInputStream reads big-endian. The four bytes of this int are the characters
            // levelFile checks, first byte first.
            int id = in.readInt();
            s.gam = levelFile(id); // the level file is the source of truth
            if (s.gam == null)
            {
                // present stays false here, so callers never show this slot. gam is null at this
                // point.
                return; // not a level we know, or not a save
            }
            s.levelName = levelName(id);
            in.readFloat();      // health
            in.readShort();      // pose
            s.score = in.readInt();
            s.story = in.readInt(); // story progress
            s.present = true;
        }
        catch (java.io.IOException e)
        {
            // A file that ends before the story int raises EOFException, so a truncated save
            // counts as empty. Bytes after the story int are ignored.
            s.present = false; // too short or unreadable: no slot
        }
    }

    /** The level file for a save's level id (VRnn, LEVn, LVnx), or null when unknown. */
    static String levelFile(int id)
    {
        char ch0 = (char)((id >> 24) & 0xFF);
        char ch1 = (char)((id >> 16) & 0xFF);
        char ch2 = (char)((id >> 8) & 0xFF);
        char ch3 = (char)(id & 0xFF);
        if (ch0 == 'V' && ch1 == 'R' && Character.isDigit(ch2) && Character.isDigit(ch3))
        {
            // For example, the bytes 'V','R','0','3' give "VR03.gam". The VR form keeps upper
            // case, and the other two forms are lower case.
            return "VR" + ch2 + ch3 + ".gam";
        }
        if (ch0 == 'L' && ch1 == 'E' && ch2 == 'V' && Character.isDigit(ch3))
        {
            return "level" + ch3 + ".gam";
        }
        if (ch0 == 'L' && ch1 == 'V' && Character.isDigit(ch2) && Character.isLetter(ch3))
        {
            // The letter is lowered, so the bytes 'L','V','1','B' give "level1b.gam".
            return "level" + ch2 + Character.toLowerCase(ch3) + ".gam";
        }
        return null;
    }

    /** The game's own level name for a save's level id, or "" when unknown. */
    static String levelName(int idCode)
    {
        // These are whole-int matches against the same big-endian id levelFile splits. An id that
        // levelFile accepts but that is not listed here gives "", and level() then falls back to
        // the gam.
        switch (idCode)
        {
            case 0x4C455631: return "Neighborhood";
            case 0x4C455632: return "School";
            case 0x4C455633: return "Retroland";
            case 0x4C455634: return "Downtown";
            case 0x4C455635: return "Area 51";
            case 0x4C455636: return "Yokian Ship";
            case 0x4C563142: return "Lab";
            case 0x4C563443: return "Powerplant";
            case 0x4C563541: return "Rocket Maze";
            default:        return "";
        }
    }

    /** The game's own name for one of its ten saves (JimmyGame&lt;n&gt;.tsk). */
    static String fileName(int n)
    {
        return "JimmyGame" + n + ".tsk";
    }

    /** A file name is one of our exported game saves. */
    static boolean exported(String name)
    {
        return slotOf(name) >= 1;
    }

    /** The slot a file name carries, or -1 when it is not a numbered save. */
    static int slotOf(String name)
    {
        String n = name.toLowerCase(Locale.ROOT);
        // The match is on the whole name, so only 1 to 10 match, with no leading zero and no path.
        // Lowering first makes the match case-insensitive.
        if (n.matches("jimmygame([1-9]|10)\\.tsk"))
        {
            // "jimmygame" is 9 characters and ".tsk" is 4, so "JimmyGame10.tsk" yields 10.
            return Integer.parseInt(n.substring(9, n.length() - 4));
        }
        return -1;
    }

    // ---- pages -----------------------------------------------------------

    /** /saves: the export/import entrance. */
    static LauncherModel.Page saves()
    {
        LauncherModel.Page p = new LauncherModel.Page("saves", "Saves");
        p.pic = "saves";
        p.add("export_all", "Export saves", "Write all the game's saves (games 1-10) to one .zip: Downloads, Drive... "
                + "They are the original game's own files (JimmyGame1..10.tsk), usable in the PC game's folder too. "
                + "One slot: Load Game, then Y.");
        p.add("import", "Import saves", "Bring saves back from a .zip (or one .tsk file). You see what is in it "
                + "and confirm before any save is replaced.");
        p.add("back", "Back", "Back to the main menu.");
        return p;
    }

    /** /import: a preview of the saves handed in, before anything is replaced.
     *  A numbered game lists under its game number; any other file lists
     *  under its file name. */
    static LauncherModel.Page importPage(java.util.List<Incoming> files)
    {
        LauncherModel.Page p = new LauncherModel.Page("import", "Import saves");
        p.pic = "saves";
        int replaced = 0;
        StringBuilder which = new StringBuilder();
        for (Incoming f : files)
        {
            if (f.replaces)
            {
                replaced++;
                if (which.length() > 0)
                {
                    which.append(", ");
                }
                // A numbered save is named by its game number. Anything with number 0, the Slot
                // default, is named by its file name.
                which.append(f.info.number > 0 ? "game " + f.info.number : f.name);
            }
        }
        p.warning = replaced == 0
                ? "Nothing you have is replaced."
                : "Replaces " + replaced + " save" + (replaced == 1 ? "" : "s")
                  + " you have: " + which + ".";
        p.add("back", "Cancel", "Keep your saves as they are.");
        // The wording follows the counts: 1 file reads "file", and 0 or 3 read "files". The button
        // says "replace" only when at least one save is replaced.
        p.add("import_yes", replaced > 0 ? "Import and replace" : "Import", "Copy the " + files.size()
                + " file" + (files.size() != 1 ? "s" : "") + " into the game's folder.");
        for (Incoming f : files)
        {
            int n = f.info.number;
            LauncherModel.Item i = p.add("file", f.name, f.replaces ? "Replaces the save you have." : "New.");
            i.value = f.replaces ? "REPLACES" : "NEW";
            // Only a numbered save has a slot page to show. Other files show just their
            // upper-cased name.
            i.detail = n >= 1 ? f.info.detail() : new String[] { f.name.toUpperCase(Locale.ROOT) };
        }
        // Index 0 is the Cancel row because it is added first. Reordering the adds would move the
        // preselection onto Import.
        p.sel = 0;
        return p;
    }

    /** /import_to: which slot an unnumbered save lands in. Replacing says so. */
    static LauncherModel.Page importTarget(Slot[] have)
    {
        LauncherModel.Page p = new LauncherModel.Page("import_to", "Import into slot");
        p.pic = "saves";
        for (int n = 1; n <= SLOTS; n++)
        {
            Slot s = have[n];
            // The item id carries the slot number after "to:".
            LauncherModel.Item i = p.add("to:" + n, n + "  " + (s.present ? s.level() : "---"),
                    s.present ? "Put the save here (you confirm before this one is replaced)." : "Put the save here.");
            i.detail = s.detail();
        }
        p.add("back", "Cancel", "Keep your saves as they are.");
        return p;
    }

    /** An incoming file and what it holds (for the preview). */
    static final class Incoming
    {
        byte[]  data;
        String  name;
        boolean replaces;
        Slot    info = new Slot();
    }

    /** /main: Continue / New game / Load game / Saves / Asset viewer / Settings / Test (test builds) / Quit. */
    static LauncherModel.Page main(Slot newest, boolean test)
    {
        LauncherModel.Page p = new LauncherModel.Page("main", "Main menu");
        boolean canContinue = newest != null;
        // newest.number is read only when newest is non-null, which the ternary guarantees.
        LauncherModel.Item i = p.add("continue", "Continue", canContinue
                ? "Carry on from your newest save (game " + newest.number + ")."
                : "No saved game yet: start a new game. (In the game: the PDA's Load/Save page.)");
        i.enabled = canContinue;  // greyed out when there is nothing to continue
        if (canContinue)
        {
            i.detail = newest.detail();
        }
        p.add("new", "New game", "Start the story from the beginning: the opening, then the neighborhood.");
        p.add("load", "Load game", "Pick one of the game's ten saves.").enabled = true;
        p.add("saves", "Saves", "Export the game's saves to a file, or import them.");
        p.add("assets", "Asset viewer", "Fly freely through any level, or look at the game's models.");
        p.add("settings", "Settings", "Widescreen, the bottom screen, box art and background.");
        if (test)
        {
            p.add("test", "Test", "Jump to a level, the model viewer, share the log.");
        }
        p.add("quit", "Quit", "Close the game.");
        // This runs after every add, so the conditional Test row gets its picture too.
        for (LauncherModel.Item it : p.items) // pictures mirror the item ids
        {
            it.pic = it.id;
        }
        return p;
    }

    /** /install: no game yet. It is imported from the game's own disc image. */
    static LauncherModel.Page install()
    {
        LauncherModel.Page p = new LauncherModel.Page("install", "Install the game");
        p.add("install", "Import the disc image", "Pick the game's disc image (.iso): its game files "
                + "(Program_Executable_Files) are copied into the app. The disc image itself is not kept.");
        p.add("quit", "Quit", "Close the game.").pic = "quit";
        return p;
    }

    /** /new: confirm a new game (your saves are untouched). */
    static LauncherModel.Page newGame()
    {
        LauncherModel.Page p = new LauncherModel.Page("new", "New game");
        p.pic = "new";
        p.warning = "Your saves are kept: save in the game (PDA, Load/Save) to keep the new one too.";
        p.add("new_yes", "Start a new game", "The opening, then the neighborhood.");
        p.add("back", "Cancel", "Back to the main menu.");
        // Index 1 is Cancel only because new_yes is added before it.
        p.sel = 1; // "Cancel" preselected: an accidental A must not start a game
        return p;
    }

    /** /load: pick one of the game's own saves (Jimmy's JimmyGame&lt;n&gt;.tsk files). An
     *  empty slot is greyed; the detail shows what the save holds. Y exports a slot. */
    static LauncherModel.Page load(Slot[] slots)
    {
        LauncherModel.Page p = new LauncherModel.Page("load", "Load game");
        p.pic = "load";
        // This starts at 1 because index 0 is the unused slot from slots().
        for (int n = 1; n < slots.length; n++)
        {
            Slot s = slots[n];
            LauncherModel.Item i = p.add("slot:" + n,
                    "Game " + n + "  " + (s.present ? s.level() : "---"),
                    s.present ? "Load this game. Y (or hold): export this slot to a file." : "Empty slot.");
            // A null value shows no number for an empty slot or an unknown score.
            i.value = (s.present && s.score >= 0) ? String.valueOf(s.score) : null;
            i.enabled = s.present;
            i.detail = s.detail();
        }
        p.add("back", "Back", "Back to the main menu.");
        p.footer = "A  LOAD     Y  EXPORT THIS SLOT     B  BACK";
        return p;
    }

    /** /settings: the window mode, both screens and the art. */
    static LauncherModel.Page settings(boolean wide, boolean panel,
                                       boolean secondScreen, boolean boxArt, boolean background)
    {
        // defaults: the port's UI on, the first energy meter and hologram, 2X draw distance
        return settings(wide, true, "a", "a", panel, secondScreen, boxArt, background, "2");
    }

    /** The settings page's UI name for a hologram choice. */
    static final String[] HOLO_IDS   = { "a", "b", "c", "off" };
    /**
     * These are parallel to HOLO_IDS by index, and both must keep the same length and order.
     */
    static final String[] HOLO_NAMES = { "BAY", "CONSOLE", "WHEEL", "OFF" };

    static String holoName(String id)
    {
        for (int i = 0; i < HOLO_IDS.length; i++)
        {
            if (HOLO_IDS[i].equals(id))
            {
                return HOLO_NAMES[i];
            }
        }
        // An unknown id shows as the first choice's name.
        return HOLO_NAMES[0];
    }

    /** The hologram choice one step along the cycle (the menu's L/R). */
    static String holoStep(String id, int dir)
    {
        int n = HOLO_IDS.length, i = 0;
        for (int k = 0; k < n; k++)
        {
            if (HOLO_IDS[k].equals(id))
            {
                i = k;
            }
        }
        // The double modulo keeps the index in range for any dir, including negatives. For
        // example, i 0 with dir -1 gives (-1 % 4 + 4) % 4 = 3, which is "off". An unknown id steps
        // from index 0.
        return HOLO_IDS[((i + dir) % n + n) % n];
    }

    /** The hologram choice as the draw code's kind (0 off, 1..3 the mode). */
    static int holoNumber(String id)
    {
        if ("off".equals(id)) return 0;
        if ("b".equals(id)) return 2;
        if ("c".equals(id)) return 3;
        // "a" and any unknown id both map to 1.
        return 1;
    }

    /** The settings page's UI name for an energy-meter choice. */
    static final String[] ENERGY_IDS   = { "a", "b", "c" };
    /**
     * These are parallel to ENERGY_IDS by index.
     */
    static final String[] ENERGY_NAMES = { "TUBE", "ORBIT", "DIAL" };

    static String energyName(String id)
    {
        for (int i = 0; i < ENERGY_IDS.length; i++)
        {
            if (ENERGY_IDS[i].equals(id))
            {
                return ENERGY_NAMES[i];
            }
        }
        return ENERGY_NAMES[0];
    }

    /** The draw-distance meter values (the menu's L/R), 1 = the game's own. */
    static String lodStep(String id, int dir)
    {
        int v = "1".equals(id) ? 1 : "3".equals(id) ? 3 : 2;
        // This cycles 1, 2, 3 in either direction. For example, "3" with dir +1 gives ((2 + 1) % 3
        // + 3) % 3 + 1 = 1. Any unknown id is treated as 2.
        return String.valueOf(((v - 1 + dir) % 3 + 3) % 3 + 1);
    }

    /** The energy-meter choice one step along the cycle (the menu's L/R). */
    static String energyStep(String id, int dir)
    {
        int n = ENERGY_IDS.length, i = 0;
        for (int k = 0; k < n; k++)
        {
            if (ENERGY_IDS[k].equals(id))
            {
                i = k;
            }
        }
        return ENERGY_IDS[((i + dir) % n + n) % n];
    }

    /** The next/previous bottom-screen panel theme (auto / Retroville / Yokian). */
    static String panelThemeStep(String id, int dir)
    {
        String[] c = { "retroville", "yokian", "auto" };
        // This is the default when id matches none of the three, which makes an unknown theme read
        // as "auto".
        int i = 2;
        for (int k = 0; k < c.length; k++)
        {
            if (c[k].equals(id))
            {
                i = k;
            }
        }
        // Only one wrap of c.length is added, so dir must not be below -3 or the index goes
        // negative. An unknown id starts from "auto".
        return c[(i + dir + c.length) % c.length];
    }

    /** /settings with the port's UI and the draw distance in effect. */
    static LauncherModel.Page settings(boolean wide, boolean billsUi, String energy, String holo, boolean panel,
                                       boolean secondScreen, boolean boxArt, boolean background, String lod)
    {
        return settings(wide, billsUi, energy, holo, panel, secondScreen, boxArt, background, lod, "auto");
    }

    /** /settings with the panel theme too (auto / Retroville / Yokian). */
    static LauncherModel.Page settings(boolean wide, boolean billsUi, String energy, String holo, boolean panel,
                                       boolean secondScreen, boolean boxArt, boolean background, String lod,
                                       String panelTheme)
    {
        LauncherModel.Page p = new LauncherModel.Page("settings", "Settings");
        p.pic = "settings";
        LauncherModel.Item i = p.add("wide", "Widescreen 16:9", "Fill a 16:9 screen; the HUD moves to the edges. "
                + "Off: the original 4:3.");
        i.value = wide ? "ON" : "OFF";
        // The energy meter and hologram rows only show while the port's UI is on.
        i = p.add("ui", "In-game UI", "Max's UI: the port's polish (the pause screen's scope, the score counting up, "
                + "framed help pictures, the sonar readout centred). Vanilla: the original look. "
                + "Also in game: hold Back.");
        i.value = billsUi ? "MAX'S UI" : "VANILLA";
        if (billsUi)
        {
            i = p.add("energy", "Energy meter", "Max's UI's energy meter: TUBE (a steel LED tube), ORBIT (an atom "
                    + "with an orbit gauge) or DIAL (the bottom screen's dial). Also in game: hold Back.");
            i.value = energyName(energy);
            i = p.add("holo", "Gadget hologram", "Max's UI's picture of the current gadget or vehicle: BAY (a framed "
                    + "bay), CONSOLE (a wrist console with your gadgets), WHEEL (a gadget wheel) or OFF (the game's "
                    + "own). Also in game: hold Back.");
            i.value = holoName(holo);
        }
        i = p.add("lod", "Draw distance", "How far the level is drawn before it fades out (trees and flat pictures "
                  + "pop in less). 1X is the original game, 2X (default) and 3X reach farther.");
        i.value = lod + "X";
        i = p.add("panel", "Dual screen", (secondScreen ? "" : "No second screen found. ")
                + "The bottom screen shows the level map, the tasks and the gadgets while you play (on by default "
                + "when there is a second screen). Also in game: hold Back.");
        i.value = panel ? "ON" : "OFF";
        i = p.add("panel_theme", "Panel theme", "Retroville or Yokian. Auto follows the current level: "
                  + "Yokian for alien levels, Retroville elsewhere.");
        // Any theme other than the two named ones shows as Auto, matching panelThemeStep's
        // default.
        i.value = "retroville".equals(panelTheme) ? "Retroville" : "yokian".equals(panelTheme) ? "Yokian" : "Auto";
        p.add("boxart", "Box art: choose image...", "A picture of the game's box (your own photo or scan) for the "
                + "bottom screen while the main menu is up. It is copied into the app."
                + (boxArt ? " Now: your picture." : " Now: a picture from the game."));
        p.add("boxart_clear", "Box art: clear", "Remove the chosen box art (the bottom screen then shows a picture "
                + "from the game).").enabled = boxArt;
        p.add("bg", "Menu background: choose image...", "A picture of your own behind this menu (16:9 fits best). "
                + "It is copied into the app." + (background ? " Now: your picture." : " Now: brushed steel."));
        p.add("bg_clear", "Menu background: clear", "Back to the plain brushed steel.").enabled = background;
        p.add("hd", "HD texture pack: install (.zip)", "Sharper pictures: a zip of upscaled copies of the game's own "
                + "textures (omt/ and png/ folders, each picture 2x, 4x... its size). It is unpacked into the game's "
                + "hd/ folder.");
        p.add("hd_remove", "HD texture pack: remove", "Delete the installed HD pack (the game goes back to its own pictures).");
        p.add("back", "Back", "Back to the main menu.");
        return p;
    }

    /** /test: developer tools. */
    static LauncherModel.Page test()
    {
        LauncherModel.Page p = new LauncherModel.Page("test", "Test");
        p.pic = "test";
        p.add("levels", "Jump to a level", "Play one level straight away, without its opening (NEG_TEST_PLAY).");
        p.add("viewer", "Level viewer (OMT)", "The engine's own viewer: fly through the level .omt files.");
        p.add("log", "Share log", "Send the last run's log (omt-log.txt) as text.");
        p.add("back", "Back", "Back to the main menu.");
        return p;
    }

    /** /assets: the engine's own two viewers. */
    static LauncherModel.Page assets()
    {
        LauncherModel.Page p = new LauncherModel.Page("assets", "Asset viewer");
        p.pic = "assets";
        p.add("explore", "Explore a level", "Fly freely through any level with a noclip camera: "
                + "nothing moves, no story, no enemies, nothing is saved.");
        LauncherModel.Item m = p.add("models", "Model viewer", null);
        m.detail = new String[] { "Models: .ase files, .omt shapes",
                "Up/down model  L1/R1 jump 10  Sticks turn", "L2/R2 zoom  A auto-turn  B leave" };
        p.add("back", "Back", "Back to the main menu.");
        return p;
    }

    /** The explorer's controls, shown in each level row's detail. */
    static final String[] EXPLORE_HELP = {
            "L stick move  R stick look  L2/R2 down/up",
            "A speed  Y fog  X Jimmy  Start reset  B leave" };

    /** /explore: one row per level file. levels.txt's pretty name is used
     *  when the gam is listed there. */
    static LauncherModel.Page explore(java.io.File saveDir, java.util.List<String> gams, String select)
    {
        java.util.HashMap<String, String> names = new java.util.HashMap<String, String>();
        java.io.File list = new java.io.File(saveDir, "levels.txt");
        if (list.isFile())
        {
            try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                         new java.io.FileInputStream(list), "ISO-8859-1")))
            {
                for (String line; (line = r.readLine()) != null; )
                {
                    if (line.startsWith("#"))
                    {
                        continue;
                    }
                    String[] f = line.split("\t", -1);
                    if (f.length >= 2 && f[1].trim().length() > 0)
                    {
                        // The keys are lowered, and so are the lookups below, so levels.txt
                        // matches gam names regardless of case. A later line for the same gam
                        // wins.
                        names.put(f[0].toLowerCase(Locale.ROOT), f[1].trim());
                    }
                }
            }
            catch (java.io.IOException ignored)
            {
                // a broken levels.txt: only file names
            }
        }
        // Several gam files can share one name: add the file name to those
        // rows so every row is unique.
        java.util.HashMap<String, Integer> uses = new java.util.HashMap<String, Integer>();
        for (String g : gams)
        {
            String n = names.get(g.toLowerCase(Locale.ROOT));
            if (n != null)
            {
                // This counts over the gams actually passed in, so a name listed in levels.txt but
                // without a file adds nothing. Every n found below has an entry here.
                uses.put(n, uses.containsKey(n) ? uses.get(n) + 1 : 1);
            }
        }

        LauncherModel.Page p = new LauncherModel.Page("explore", "Explore a level");
        p.pic = "assets";
        for (String g : gams)
        {
            String base = g.toLowerCase(Locale.ROOT).endsWith(".gam") ? g.substring(0, g.length() - 4) : g;
            String n = names.get(g.toLowerCase(Locale.ROOT));
            // The file name is added only when two or more listed gams share this pretty name. For
            // example, two gams both named "Lab" show as "Lab (level1b)" and so on, with the base
            // in its own case.
            String label = n == null ? base : (uses.get(n) > 1 ? n + " (" + base + ")" : n);
            // The id keeps the gam name exactly as passed in, while the label may be the pretty
            // name.
            LauncherModel.Item i = p.add("explore:" + g, label, null);
            i.detail = new String[] { label + "   " + g, EXPLORE_HELP[0], EXPLORE_HELP[1] };
            // With no select, Level1.gam is the one preselected. If no row matches, sel keeps the
            // page's default, and if several match, the last one wins.
            if (g.equalsIgnoreCase(select != null ? select : "Level1.gam"))
            {
                p.sel = p.items.size() - 1; // preselect the chosen level
            }
        }
        p.add("back", "Back", "Back to the Asset viewer.");
        return p;
    }

    /** /levels: one row per level file. */
    static LauncherModel.Page levels(java.util.List<String> gams)
    {
        LauncherModel.Page p = new LauncherModel.Page("levels", "Jump to a level");
        p.pic = "test";
        for (String g : gams)
        {
            p.add("level:" + g, g, "Play " + g + " from its start.");
            if (g.equalsIgnoreCase("Level1.gam"))
            {
                p.sel = p.items.size() - 1; // Level1 preselected
            }
        }
        p.add("back", "Back", "Back to the test page.");
        return p;
    }
}

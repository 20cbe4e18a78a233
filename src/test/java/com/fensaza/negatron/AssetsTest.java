/*
 * Drives the launcher's Assets and Test pages with key presses and checks the game-start intents
 * they send. Each test starts the launcher and walks its rows with go, which selects a row by id
 * and presses A. It then reads the started intent with game, which asserts that the intent targets
 * NegatronActivity with the expected return page. Before each test, three one-byte level files are
 * written into the directory that SetupActivityTest.installGame returns. The last test calls
 * LauncherPages.explore directly to check how levels.txt names levels.
 */
package com.fensaza.negatron;

import static com.fensaza.negatron.SetupActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Asset viewer and Test pages, through the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    /**
     * The current test's game directory, set again in installGame before each test so tests can
     * add files such as levels.txt to it.
     */
    private File mGame;

    @Before
    public void installGame() throws IOException {
        mGame = SetupActivityTest.installGame();
        // The names differ in case, and exploreComesBackToTheSameLevel expects Level1.gam to be
        // selected ahead of level2.gam.
        for (String g : new String[] {"VR03.gam", "level2.gam", "Level1.gam"}) {
            write(new File(mGame, g), new byte[] {1});
        }
    }

    /** Selects the row with this id on the current page and presses A on it. */
    private static void go(SetupActivity a, String id) {
        List<LauncherModel.Item> items = a.mModel.page().items;
        for (int i = 0; i < items.size(); i++) {
            // select can refuse a row, as LauncherRulesTest shows for a disabled one, so the
            // assert below checks that the wanted row really is selected before A is pressed.
            if (items.get(i).id.equals(id)) a.mModel.select(i);
        }
        assertEquals(id, a.mModel.selected().id);
        SetupActivityTest.press(a, KeyEvent.KEYCODE_BUTTON_A);
    }

    /** The game's start, coming back to returnTo. */
    private static Intent game(SetupActivity a, String returnTo) {
        // getNextStartedActivity takes the queued intent off the queue, so each call sees the next
        // start; if nothing was started it is null and the next line throws.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NegatronActivity.class.getName(), next.getComponent().getClassName());
        // return_to names the page the launcher reopens when the game starts it again, which
        // exploreComesBackToTheSameLevel checks.
        assertEquals(returnTo, next.getStringExtra("return_to"));
        return next;
    }

    @Test
    public void exploreComesBackToTheSameLevel() {
        SetupActivity a = SetupActivityTest.start(null);
        go(a, "assets");
        go(a, "explore");
        // The explore page opens on Level1.gam, not on its first letter's case order.
        assertEquals("explore:Level1.gam", a.mModel.selected().id);
        go(a, "explore:level2.gam");
        // Explore returns to itself, not to assets, so the player comes back to the level list.
        Intent g = game(a, "explore");
        assertEquals("explore:level2.gam", g.getStringExtra(NegatronActivity.EXTRA_ASSET_VIEW));
        assertEquals("negatron", g.getStringExtra(NegatronActivity.EXTRA_LIB));
        // The launcher finishes itself once it has started the game.
        assertTrue(a.isFinishing());

        // Plays the game handing control back: from_game set, plus the return_to value the game
        // was given.
        SetupActivity back = SetupActivityTest.start(
                new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class)
                        .putExtra("from_game", true).putExtra("return_to", "explore"));
        // The selection comes back to the level that was opened, not to the page's first row.
        assertEquals("explore:level2.gam", back.mModel.selected().id);
        // Back from explore leads to its parent page, assets.
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("assets", back.mModel.page().id);
    }

    @Test
    public void modelViewer() {
        SetupActivity a = SetupActivityTest.start(null);
        go(a, "assets");
        go(a, "models");
        // Unlike explore, the model viewer returns to the assets page itself.
        Intent g = game(a, "assets");
        assertEquals("models", g.getStringExtra(NegatronActivity.EXTRA_ASSET_VIEW));
        assertEquals("negatron", g.getStringExtra(NegatronActivity.EXTRA_LIB));
    }

    @Test
    public void testLevel() {
        SetupActivity a = SetupActivityTest.start(null);
        go(a, "test");
        go(a, "levels");
        // Level rows carry a "level:" prefix on their id; the test-play extra carries only the
        // file name.
        go(a, "level:VR03.gam");
        Intent g = game(a, "levels");
        assertEquals("VR03.gam", g.getStringExtra(NegatronActivity.EXTRA_TEST_PLAY));
        assertEquals("negatron", g.getStringExtra(NegatronActivity.EXTRA_LIB));
    }

    @Test
    public void viewerLoadsTheStockLibrary() {
        SetupActivity a = SetupActivityTest.start(null);
        go(a, "test");
        go(a, "viewer");
        // Created with new and given the intent, without being launched through Robolectric, only
        // to ask which native libraries it would load.
        NegatronActivity n = new NegatronActivity();
        n.setIntent(game(a, "test"));
        // The viewer loads SDL2 then main, in that order.
        assertEquals(Arrays.asList("SDL2", "main"), Arrays.asList(n.getLibraries()));
    }

    @Test
    public void logSharedOrToldMissing() throws IOException {
        SetupActivity a = SetupActivityTest.start(null);
        go(a, "test");
        go(a, "log");
        // With no log file, nothing is started and a toast says there is no log.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no log"));

        // The log is looked for as omt-log.txt in the app's external files directory.
        write(new File(a.getExternalFilesDir(null), "omt-log.txt"), "omt: ok\n".getBytes());
        go(a, "log");
        // The started intent wraps the share in EXTRA_INTENT, as Intent.createChooser does.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The file's whole text goes inline in EXTRA_TEXT.
        assertEquals("omt: ok\n", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exploreNamesLevels() throws IOException {
        // levels.txt lines are file name, tab, label. The #VR03.gam line is skipped, since VR03
        // still gets no "Hidden" label. Names match regardless of case, so level1.GAM labels
        // Level1.gam. An empty label makes the row fall back to the file name without its
        // extension.
        write(new File(mGame, "levels.txt"), ("#VR03.gam\tHidden\nlevel1.GAM\tNeighborhood\n"
                + "level1b.gam\tLab\nLevel4c.gam\tLab\nVR03.gam\t\n").getBytes());
        LauncherModel.Page p = LauncherPages.explore(mGame,
                Arrays.asList("Level1.gam", "level1b.gam", "level4c.gam", "VR03.gam"), "VR03.GAM");
        List<String> labels = new ArrayList<>();
        for (LauncherModel.Item i : p.items) labels.add(i.label);
        // Two levels with the same label, Lab here, each get their lower-case file stem in
        // brackets. A Back row closes the list.
        assertEquals(Arrays.asList("Neighborhood", "Lab (level1b)", "Lab (level4c)", "VR03", "Back"), labels);
        // The current level "VR03.GAM" matches the VR03.gam row regardless of case, so row 3
        // starts selected.
        assertEquals(3, p.sel);
    }
}

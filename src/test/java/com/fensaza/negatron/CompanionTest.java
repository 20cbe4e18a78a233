/*
 * Checks the companion panel: how CompanionView handles engine snapshots, taps and theme, how
 * BottomScreen picks a display, and when CompanionPanel is wanted. view builds a CompanionView
 * laid out at 1240 by 1080. Its Source counts map() calls in mMapCalls and returns whatever mMap
 * holds, so a test plays the engine by changing mMap between snapshots. texts paints a view into a
 * canvas that records each drawn string with its paint colour. tap sends a down-up pair, then runs
 * the main looper 250 ms ahead so work posted by the tap is done before the next draw.
 */
package com.fensaza.negatron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The companion panel's rules: the view fed as the engine feeds it, the theme, the screen. */
@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    /**
     * Counts the view's map fetches; aGenerationsMapIsFetchedAgainUntilItArrives checks its exact
     * value after each snapshot.
     */
    private int mMapCalls;
    /**
     * What the source hands back on a fetch; null until a test sets it.
     */
    private int[] mMap;

    /** The texts a view draws, each with its colour. */
    static Map<String, Integer> texts(View v) {
        // Keyed by text, so a string drawn twice keeps only its last colour.
        Map<String, Integer> drawn = new HashMap<>();
        // The bitmap takes the view's size, so the view must already be laid out; a zero width or
        // height makes createBitmap throw.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint p) {
                drawn.put(s, p.getColor());
            }
        });
        return drawn;
    }

    /** At its authored size, so that a tap lands on layout coordinates. */
    private CompanionView view() {
        CompanionView v = new CompanionView(RuntimeEnvironment.getApplication());
        v.setSource(new CompanionView.Source() {
            @Override public int[] map() { mMapCalls++; return mMap; }

            // No icons are given, so the view must draw without them.
            @Override public int[] icon(int index) { return null; }
        });
        // Laid out directly instead of measured, so tap coordinates are the same as layout
        // coordinates.
        v.layout(0, 0, 1240, 1080);
        return v;
    }

    private static void tap(View v, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Runs main-looper tasks due within 250 ms, so anything the tap posted is applied before
        // the next texts call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    @Test
    public void theSnapshotsLevelFilePicksTheTheme() {
        CompanionView v = view();
        // The snapshot is JSON; its level file picks the theme: level5a.gam gives YOKIAN, and
        // level1.gam gives RETROVILLE.
        v.setSnapshot("{\"level\":\"level5a.gam\"}");
        assertEquals(CompanionTheme.YOKIAN.bg, ((ColorDrawable) v.getBackground()).getColor());
        v.setSnapshot("{\"level\":\"level1.gam\"}");
        assertEquals(CompanionTheme.RETROVILLE.bg, ((ColorDrawable) v.getBackground()).getColor());
    }

    @Test
    public void aGenerationsMapIsFetchedAgainUntilItArrives() {
        CompanionView v = view();
        // The snapshot announces map generation 3, two by one.
        String snap = "{\"map\":{\"gen\":3,\"w\":2,\"h\":1},\"jimmy\":[0,0,0,-1]}";
        v.setSnapshot(snap);
        // The source still returns null, so the second snapshot asks for the map again.
        v.setSnapshot(snap);
        // A map whose leading value is 2 does not match generation 3: it is fetched but not taken,
        // so fetching goes on and NO SIGNAL is still drawn.
        mMap = new int[] {2, 2, 1, 0, 0};
        v.setSnapshot(snap);
        // Three snapshots, three fetches: null, null, then the stale map.
        assertEquals(3, mMapCalls);
        assertTrue(texts(v).containsKey("NO SIGNAL"));
        mMap = new int[] {3, 2, 1, 0, 0};
        v.setSnapshot(snap);
        v.setSnapshot(snap);
        // The fourth snapshot gets the matching map; the fifth makes no call, so the count stays
        // at 4.
        assertEquals(4, mMapCalls);
        assertFalse(texts(v).containsKey("NO SIGNAL"));
        // The string's only '3' is the generation, so this announces generation 4, and exactly one
        // new fetch follows.
        v.setSnapshot(snap.replace('3', '4'));
        assertEquals(5, mMapCalls);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // only a native canvas keeps the clip
    public void theWaitingTextShowsInsideThePanel() {
        // A one-slot array, because the anonymous canvas can only write into an effectively final
        // variable.
        boolean[] shown = {false};
        // No snapshot has been given, so the view draws its waiting text.
        view().draw(new Canvas(Bitmap.createBitmap(1240, 1080, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint p) {
                if (s.equals("WAITING FOR THE GAME"))
                    shown[0] = !quickReject(x, y - p.getTextSize(), x + p.measureText(s), y);
            }
        });
        // quickReject is true when the text's box lies wholly outside the clip, so this passes
        // only if the waiting text is drawn inside the clipped panel.
        assertTrue(shown[0]);
    }

    @Test
    public void expandMapAndFilterTaps() {
        CompanionView v = view();
        // This tap opens the expanded map: "< DASHBOARD" is drawn, and the ENEMIES filter starts
        // in the theme's white, the default RETROVILLE since no level has been named.
        tap(v, 1046, 135);
        Map<String, Integer> drawn = texts(v);
        assertTrue(drawn.containsKey("< DASHBOARD"));
        assertEquals(CompanionTheme.RETROVILLE.white, (int) drawn.get("ENEMIES"));
        // Tapping the ENEMIES filter turns it off, and it is redrawn in the muted colour.
        tap(v, 450, 200);
        assertEquals(CompanionTheme.RETROVILLE.muted, (int) texts(v).get("ENEMIES"));
        // This tap goes back to the dashboard, which offers "EXPAND MAP >" again.
        tap(v, 190, 135);
        assertTrue(texts(v).containsKey("EXPAND MAP >"));
    }

    @Test
    public void themeByChoiceElseByLevelFile() {
        // With "auto", the file name after any Windows or Unix folder decides, regardless of case.
        // Of these cases only LEVEL5A.GAM gives YOKIAN; a .dat extension falls back to RETROVILLE.
        assertSame(CompanionTheme.YOKIAN, CompanionTheme.resolve("auto", "C:\\game\\LEVEL5A.GAM"));
        assertSame(CompanionTheme.RETROVILLE, CompanionTheme.resolve("auto", "levels/level1.gam"));
        assertSame(CompanionTheme.RETROVILLE, CompanionTheme.resolve("auto", "level5a.dat"));
        // A named theme wins over the level file both ways.
        assertSame(CompanionTheme.RETROVILLE, CompanionTheme.resolve("retroville", "level6.gam"));
        assertSame(CompanionTheme.YOKIAN, CompanionTheme.resolve("yokian", "level1.gam"));
    }

    @Test
    public void bottomScreenChoice() {
        Context app = RuntimeEnvironment.getApplication();
        DisplayManager dm = app.getSystemService(DisplayManager.class);
        // The one display added with no name, which the later lookups should find.
        int lone = ShadowDisplayManager.addDisplay("w640dp-h480dp");
        // Skipped by name or type, or the lone plain display would have company.
        ShadowDisplayManager.addDisplay("w800dp-h480dp", "HDMI monitor");
        ShadowDisplayManager.addDisplay("w800dp-h480dp", "Chromecast");
        ShadowDisplayManager.addDisplay("w800dp-h480dp", BottomScreen.TYPE_EXTERNAL);
        ShadowDisplayManager.addDisplay("w800dp-h480dp", BottomScreen.TYPE_VIRTUAL);
        // The named and typed displays added above are all passed over, leaving lone.
        assertEquals(lone, BottomScreen.find(app, dm).getDisplayId());
        ShadowDisplayManager.addDisplay("w700dp-h480dp");
        // A second plain display does not displace lone, because the earlier choice is kept in the
        // "negatron_displays" preferences, as clearing them next shows.
        assertEquals(lone, BottomScreen.find(app, dm).getDisplayId());
        app.getSharedPreferences("negatron_displays", 0).edit().clear().commit();
        // With the stored choice gone and two plain displays, no display is chosen.
        assertNull(BottomScreen.find(app, dm));
        int thor = ShadowDisplayManager.addDisplay("w1240dp-h1080dp");
        // A 1240 by 1080 dp display is picked at once, even beside the two plain ones.
        assertEquals(thor, BottomScreen.find(app, dm).getDisplayId());
        ShadowDisplayManager.removeDisplay(thor);
        int internal = ShadowDisplayManager.addDisplay("w800dp-h600dp", BottomScreen.TYPE_INTERNAL);
        // With that display removed, the one added with BottomScreen.TYPE_INTERNAL is chosen.
        assertEquals(internal, BottomScreen.find(app, dm).getDisplayId());
    }

    @Test
    public void panelWantedByTheStoredChoiceElseByTheScreen() {
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("negatron", 0);
        // With no stored bottom_panel value, the second argument alone decides.
        assertTrue(CompanionPanel.wanted(p, true));
        assertFalse(CompanionPanel.wanted(p, false));
        p.edit().putBoolean("bottom_panel", false).commit();
        // A stored false wins over a true second argument, and a stored true wins over a false
        // one.
        assertFalse(CompanionPanel.wanted(p, true));
        p.edit().putBoolean("bottom_panel", true).commit();
        assertTrue(CompanionPanel.wanted(p, false));
    }
}

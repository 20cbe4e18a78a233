/*
 * A hand-drawn Android dashboard view that turns JSON snapshots from a game into status panels and
 * a live level map. setSnapshot parses each new snapshot into strings and parallel arrays, then
 * pulls map and icon pixels through the Source and caches them as bitmaps. onDraw scales a fixed
 * 1240x1080 logical layout to fit the view, draws baked background and plate bitmaps, then the
 * live panels, map and tool buttons. Touches are mapped back into logical units. Toggling explore
 * mode animates mExpansion from 0 to 1, which slides the panels out and widens R_MAP. In explore
 * mode, pan, pinch, fit, recenter and filter taps change mPanX, mPanY, mExploreZoom and mFilters,
 * which drawMap reads on the next frame. All draw helpers share a few Paint, Path and RectF
 * scratch objects, so each helper sets its own colour and shader before drawing.
 */
package com.fensaza.negatron;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The whole companion screen, drawn by hand. Authored in a virtual 1240x1080
 * space and scaled uniformly to fit the view: status panels on the left and
 * a live level map on the right. The map can expand over the panels for
 * touch pan, pinch zoom and marker filters. Map pixels and icons come from
 * the game through {@link Source}.
 */
final class CompanionView extends View {

    /** The view's source of map and icon pixels. */
    interface Source {
        /** Live level: {mapGen, w, h, argb...}, or null if no such map. */
        int[] map();

        /** Icon {w, h, argb...}, or null if out of range. */
        int[] icon(int index);
    }

    /**
     * Null until setSource; fetchMap and fetchIcon return early while it is null, so snapshots
     * parsed before then show no map or icons until a later fetch succeeds.
     */
    private Source mSource;
    /**
     * The active theme; updateTheme compares by identity and only rebakes chrome when the resolved
     * theme object changes.
     */
    private CompanionTheme theme = CompanionTheme.RETROVILLE;
    private String mThemeChoice = "auto";
    /**
     * Raw "level" value of the last parsed snapshot; a change resets the explore pan and zoom in
     * parse and feeds theme resolution.
     */
    private String mLevelFile = "";

    /** Set once a touch drags or adds a finger, so it no longer counts as a tap. */
    private boolean mMoved;

    /**
     * Stores the source without fetching anything. A repeated identical snapshot retries only the
     * map; icons are fetched on the next snapshot that differs.
     */
    void setSource(Source source) {
        mSource = source;
    }

    /**
     * Logical layout size. Every drawing coordinate and every touch coordinate after
     * layoutX/layoutY is in these units.
     */
    private static final float LW = 1240, LH = 1080;
    /** Divisors turning the map scale into logical pixels per map pixel. */
    private static final float ZOOM_NEAR = 5f, ZOOM_FAR = 12f;
    /**
     * CHROME_PAD is the margin kept around the map plate in its baked bitmap: 16 on each side, so
     * a 1040-high plate bakes into 1072 rows. BEZEL is the horizontal inset of the screen inside
     * the plate.
     */
    private static final float CHROME_PAD = 16, BEZEL = 22;
    /**
     * Height of the two tool-button rows shown while exploring. Drags that start inside it don't
     * pan, labels keep out of it, and fitMap shifts the map down by half of it.
     */
    private static final float TOOL_H = 150;
    private static final float R_MAP_W_EXPANDED = 1200f;

    /**
     * Left-hand panel plates, stacked at x 20..424 with 12-unit gaps (104 to 116, 326 to 338, 570
     * to 582); they are baked into mChrome.
     */
    private static final RectF R_HEAD  = new RectF(20, 20,  424, 104);
    private static final RectF R_GAUGE = new RectF(20, 116, 424, 326);
    private static final RectF R_LEVEL = new RectF(20, 338, 424, 570);
    private static final RectF R_SHEET = new RectF(20, 582, 424, 1060);
    /**
     * Not static because onDraw rewrites its left edge every frame, from 440 when collapsed to 20
     * when fully expanded; other code reads it through mapRect().
     */
    private final RectF R_MAP = new RectF(440, 20, 1220, 1060);
    /**
     * mExpansion runs from 0 (dashboard) to 1 (map over the panels) under the explore animator;
     * mDownX/mDownY hold the logical start of the current gesture.
     */
    private float mExpansion, mDownX, mDownY;
    /**
     * mGoddard is set when any point of kind 'g' is present; mCut is set when the snapshot's "cut"
     * equals 1.
     */
    private boolean mGoddard, mCut;
    /**
     * Energy as a fraction of its maximum; -1 before the first snapshot. dial clamps it to 0..1,
     * so negatives draw as empty.
     */
    private float mEnergy = -1;

    /** Baked case background and panel plates, rebuilt on size or theme change. */
    private Bitmap mCase, mChrome;
    /**
     * View size in device pixels that mChrome and mCase were baked for.
     */
    private int mChromeW, mChromeH;
    /** Baked map plate and bezel, rebuilt when the map width changes. */
    private Bitmap mMapChrome;
    /**
     * Rounded R_MAP width the map chrome was baked for. While the slide runs it changes almost
     * every frame, so the bake repeats then and is reused once the width settles.
     */
    private int mMapChromeWidth;

    /** Whether a marker kind passes the filters; everything shows outside explore mode. */
    private boolean showMarker(char kind) {
        if (!mExplore) {
            return true;
        }
        if (kind == 'p' || kind == 'n' || kind == 'r') {
            return mFilters[0];
        }
        if (kind == 'e') {
            return mFilters[1];
        }
        if (kind == 'c') {
            return mFilters[2];
        }
        if (kind == 'd' || kind == 'x' || kind == 'X') {
            return mFilters[3];
        }
        return true;
    }

    /**
     * JSON text of the last snapshot that parsed without throwing. It detects unchanged snapshots
     * and lets updateTheme reparse the map descriptor. Fields set before an exception keep their
     * new values, but mLast is not updated, so the same text is parsed again next time.
     */
    private String mLast;

    /**
     * Set by the first parse. Until then the panels show the waiting text and the map shows
     * nothing in place of "NO SIGNAL".
     */
    private boolean mHave;
    private String mLevel = "", mMode = "";
    private String mScore = "0", mEnergyText = "0", mTime = "";
    private String mBossName = "";
    /**
     * Parallel arrays with one entry per collectable tile. An icon index of -2 marks a checkpoint
     * tile without an icon (drawn as a flag), and other negative values draw a star.
     */
    private int[] mColIcon = new int[0], mColGot = new int[0], mColAll = new int[0];
    private String[] mColText = new String[0];
    /**
     * -1 means the snapshot gave no such icon.
     */
    private int mNeutronIcon = -1, mEnergyIcon = -1;
    private int mGadgetIcon = -1;
    /**
     * Gadget charge in percent; -1 means no charge, shown as "NONE".
     */
    private float mGadgetCharge = -1;

    /**
     * Parallel per-entry sheet arrays; mShCol and mShRow hold each entry's grid cell after
     * sorting.
     */
    private int[] mShIcon = new int[0], mShCount = new int[0];
    private int[] mShCol = new int[0], mShRow = new int[0];
    private boolean[] mShOwned = new boolean[0];
    private String[] mShText = new String[0];
    /**
     * parse always sets six columns; rows are at least one, so drawSheet's row-height division
     * never divides by zero.
     */
    private int mShCols = 1, mShRows = 1;
    private int mShOwnedCount;
    private String mShSummary = "";
    /** A dimmed copy of each sheet icon for the locked cells, made once on
     * arrival rather than re-tinted per frame. */
    private final HashMap<Integer, Bitmap> mIconsDim = new HashMap<>();
    /**
     * Caption split on newlines; drawMap shows only the last three lines.
     */
    private String[] mCaption = new String[0];
    /**
     * Map bitmap built for generation mMapGen. mWantedMapGen is the generation named by the latest
     * snapshot, and the two differ while that map's pixels have not arrived.
     */
    private Bitmap mMap;
    private int mMapGen, mWantedMapGen, mMapW, mMapH;
    /**
     * mMapS is the descriptor's "s" scale. mJx/mJy is the player position in map pixels, and
     * mHx/mHy is a heading vector for the marker arrow, which defaults to (0, -1), pointing up.
     */
    private float mMapS = 1, mJx, mJy, mHx, mHy;
    /**
     * mBoss selects the boss health bar in place of the gadget readout.
     */
    private boolean mJimmy, mBoss;
    private float mBossHp;
    /**
     * Parallel per-point arrays from "pts": kind letter, map-pixel position, icon index (-1 if
     * none) and an optional label.
     */
    private char[] mPtKind = new char[0];
    private float[] mPtX = new float[0], mPtY = new float[0];
    private int[] mPtIcon = new int[0];
    private String[] mPtLabel = new String[0];
    /** World picker cards, shown in place of the map while present. */
    private String[] mPickName = new String[0];
    /**
     * Icon indices for each card's wire and colour pictures; -1 when absent.
     */
    private int[] mPickWire = new int[0], mPickColour = new int[0];
    /**
     * Index of the selected card, or -1.
     */
    private int mPickSel = -1;

    /**
     * Shared paints. Helpers set colour, shader and text size before use, and reset text alignment
     * to LEFT afterwards, because the next helper expects that.
     */
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF(), mRect2 = new RectF();
    /**
     * Boxes reserved for the current frame, which labels must not overlap. drawMap clears the
     * list, reserves fixed areas and markers, and mapLabel adds each label it places.
     */
    private final ArrayList<RectF> mLabels = new ArrayList<>();
    /**
     * Area a map label must stay inside, set per frame to the screen minus its title and bottom
     * strips.
     */
    private final RectF mLabelBounds = new RectF();

    /**
     * Icon cache keyed by the game's icon index; fetchIcon skips indices already present, so each
     * icon is converted once.
     */
    private final HashMap<Integer, Bitmap> mIcons = new HashMap<>();

    /**
     * True while the map is expanded for touch exploring; pan, explore zoom and filters only take
     * effect while it is set.
     */
    private boolean mExplore;
    /** Zoom factor applied on top of the normal map scale in explore mode. */
    private float mExploreZoom = 1f;
    /**
     * Far zoom uses divisor ZOOM_FAR instead of ZOOM_NEAR, so the map draws 5/12 as large.
     */
    private boolean mFar;
    /**
     * Offset, in logical units, of the player's drawn position from the screen centre; applied
     * only in explore mode.
     */
    private float mPanX, mPanY;
    /**
     * Logical position of the previous touch event, used to turn moves into pan deltas.
     */
    private float mTouchX, mTouchY;
    private final ScaleGestureDetector mPinch;
    /**
     * The running expand or collapse animation, kept so a new toggle or a detach can cancel it.
     */
    private ValueAnimator mSlide;

    /** Map display toggles. ITEMS covers pickups and collectables. */
    private final boolean[] mFilters = {true, true, true, true};
    private final String[] mFilterNames = {"ITEMS", "ENEMIES", "CHECKPOINTS", "EXITS"};
    /**
     * Scratch rectangle returned by btn; callers must use it before the next btn call, or copy it
     * as drawMap does.
     */
    private final RectF mBtn = new RectF();
    /**
     * Filter buttons use ids B_FILTER + i, so 3 to 6 for the four filters.
     */
    private static final int B_TOGGLE = 0, B_RECENTER = 1, B_FIT = 2, B_FILTER = 3;

    CompanionView(Context c) {
        super(c);
        setBackgroundColor(theme.bg);
        // Software layer so that shadow layers on shapes (LEDs, atoms, plates, glowing markers)
        // render; hardware acceleration before API 28 applies shadow layers only to text.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mStroke.setStyle(Paint.Style.STROKE);
        setContentDescription("Companion map. Expand map for touch pan, zoom and marker filters.");
        // Pinch zoom changes only the explore zoom, and only while no world picker is shown. It
        // scales the pan by the same ratio so the point at the screen centre stays put.
        mPinch = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (!mExplore || mPickName.length != 0) return false;
                mMoved = true;
                float old = mExploreZoom;
                // The floor is the fitted zoom, or 0.35 if that is lower.
                mExploreZoom = Math.max(Math.min(0.35f, fitZoom()),
                        Math.min(4f, d.getScaleFactor() * old));
                // The pan scales by the zoom ratio. Going from zoom 1 to 2 turns a pan of (100,
                // 40) into (200, 80), keeping the map point under the screen centre fixed. Zoom is
                // capped at 4.
                float k = mExploreZoom / old;
                mPanX *= k;
                mPanY *= k;
                invalidate();
                return true;
            }
        });
    }

    /** Sets the theme choice; it is resolved together with the current level file. */
    void setThemeChoice(String choice) {
        // Takes effect at once; a later level change can resolve a different theme from the same
        // choice.
        mThemeChoice = choice;
        updateTheme();
    }

    /**
     * Picks the theme from the stored choice and level file. On a change it drops the baked
     * bitmaps so the next onDraw rebakes them in the new colours.
     */
    private void updateTheme() {
        CompanionTheme next = CompanionTheme.resolve(mThemeChoice, mLevelFile);
        if (next == theme) return;
        theme = next;
        setBackgroundColor(next.bg);
        // The cached chrome bakes in the old colours. Release it and let the
        // next draw bake the new one; the map is fetched again as well.
        if (mChrome != null) { mChrome.recycle(); mChrome = null; }
        if (mMapChrome != null) { mMapChrome.recycle(); mMapChrome = null; }
        // -1 matches no generation, so the refetch below rebuilds the map, and an identical later
        // snapshot keeps retrying if this fetch fails.
        mMapGen = -1;
        // mLast is null before the first parse, so the refetch waits for a snapshot.
        if (mHave) fetchMapFromLast();
        invalidate();
    }

    /**
     * Reads the map generation from the last snapshot and refetches it. A parse failure leaves the
     * current map as it is.
     */
    private void fetchMapFromLast() {
        // Reparse only the map descriptor of the last snapshot.
        try {
            JSONObject map = new JSONObject(mLast).optJSONObject("map");
            fetchMap(map != null ? map.optInt("gen", 0) : 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Entering explore fits the whole map. Leaving resets pan to 0 and zoom to 1, which centres
     * the player again. The animator starts from the current mExpansion, so a toggle mid-slide
     * reverses smoothly, and the old animator is cancelled so two never write mExpansion at once.
     */
    private void explore(boolean on) {
        mExplore = on;
        mPanY = 0f;
        mPanX = 0;
        mExploreZoom = 1;
        if (on) fitMap();
        if (mSlide != null) mSlide.cancel();
        mSlide = ValueAnimator.ofFloat(mExpansion, on ? 1f : 0f);
        mSlide.setDuration(250);
        mSlide.addUpdateListener(a -> {
            mExpansion = (Float) a.getAnimatedValue();
            invalidate();
        });
        mSlide.start();
    }

    /** Explore zoom at which the whole map fits the expanded screen. */
    private float fitZoom() {
        if (mMapW <= 0 || mMapH <= 0 || mMapS <= 0) return 1f;
        float pixelsPerMapPixel = Math.min(1108f / mMapW,
                (R_MAP.height() - 172 - TOOL_H - 40) / mMapH);
        return Math.max(0.0001f, Math.min(4f,
                (mFar ? ZOOM_FAR : ZOOM_NEAR) * pixelsPerMapPixel / mMapS));
    }

    /** Zooms to fit and centres the whole map. */
    private void fitMap() {
        float fit = fitZoom();
        mExploreZoom = fit;
        float px = mMapS / (mFar ? ZOOM_FAR : ZOOM_NEAR) * fit;
        mPanX = (mJx - mMapW / 2f) * px;
        // Shift down by half the tool rows.
        mPanY = (mJy - mMapH / 2f) * px + TOOL_H / 2;
        invalidate();
    }

    /** Uniform aspect-preserving fit, then map touches back into the
     * 1240x1080 layout. */
    private float layoutScale() {
        return Math.min(getWidth() / LW, getHeight() / LH);
    }
    private float layoutX(float x) {
        float s = layoutScale();
        return (x - (getWidth() - LW * s) / 2) / s;
    }
    private float layoutY(float y) {
        float s = layoutScale();
        return (y - (getHeight() - LH * s) / 2) / s;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Zero before the view is laid out; ignoring touches then avoids dividing by zero.
        float us = layoutScale();
        if (us <= 0) return false;
        // The pinch detector sees every event first, so isInProgress below reflects the current
        // gesture.
        mPinch.onTouchEvent(e);
        float x = layoutX(e.getX());
        float y = layoutY(e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchX = x;
                mDownX = x;
                mTouchY = y;
                mDownY = y;
                mMoved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The 12-unit tap slop is in logical units, so it stays the same share of the
                // layout at any screen size.
                if (Math.hypot(x - mDownX, y - mDownY) > 12) mMoved = true;
                // Logical deltas add straight to the pan because the pan is applied inside the
                // scaled canvas, so the map follows the finger one to one.
                if (mExplore && mPickName.length == 0
                        && e.getPointerCount() == 1 && !mPinch.isInProgress()
                        && mDownY > mapRect().top + TOOL_H) {
                    // One-finger drags that start below the tool rows pan the map.
                    mPanX += x - mTouchX;
                    mPanY += y - mTouchY;
                    invalidate();
                }
                mTouchX = x;
                mTouchY = y;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMoved = true;
                return true;
            case MotionEvent.ACTION_POINTER_UP: {
                // When one finger leaves first, continue the drag from the
                // remaining finger instead of emitting a wild delta.
                mMoved = true;
                // For two fingers this picks the one that stays; with more fingers it keeps
                // pointer 0 or 1, whichever is not leaving.
                int keep = e.getActionIndex() == 0 ? 1 : 0;
                mTouchX = layoutX(e.getX(keep));
                mTouchY = layoutY(e.getY(keep));
                return true;
            }
            case MotionEvent.ACTION_UP:
                // Only a clean tap (no drag, no second finger, no cancel) while no picker is shown
                // triggers a button. Hit tests use the button positions for the current
                // mExpansion.
                if (!mMoved && mPickName.length == 0) {
                    if (hit(B_TOGGLE, x, y)) explore(!mExplore);
                    else if (mExplore && hit(B_RECENTER, x, y)) {
                        // Pan 0 and zoom 1 put the player back at the screen centre at normal
                        // scale, unlike FIT LEVEL.
                        mPanX = mPanY = 0;
                        mExploreZoom = 1;
                        invalidate();
                    } else if (mExplore && hit(B_FIT, x, y)) {
                        fitMap();
                    } else if (mExplore) {
                        for (int i = 0; i < mFilters.length; i++) {
                            if (hit(B_FILTER + i, x, y)) {
                                mFilters[i] = !mFilters[i];
                                invalidate();
                            }
                        }
                    }
                    // Reported for every tap, so accessibility services see the click even when no
                    // button was hit.
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Marks the gesture as not a tap.
                mMoved = true;
                return true;
            default:
                // Claims all other actions so the view keeps receiving the rest of the gesture.
                return true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the slide so its update listener stops invalidating a detached view.
        if (mSlide != null) mSlide.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /** Tool button rectangles in logical space. The toggle slides from the
     * right edge to the left as the map expands; the other buttons are only
     * drawn while exploring. */
    private RectF btn(int id) {
        RectF r = mapRect();
        float L = r.left + 12, w = 280, h = 60;
        if (id == B_TOGGLE) {
            float collapsed = r.right - 12 - w;
            float x = L + (collapsed - L) * (1 - mExpansion);
            mBtn.set(x, r.top + 14, x + w, r.top + 14 + h);
        } else if (id == B_RECENTER) {
            mBtn.set(L + 300, r.top + 14, L + 560, r.top + 14 + h);
        } else if (id == B_FIT) {
            mBtn.set(L + 580, r.top + 14, L + 840, r.top + 14 + h);
        } else {
            mBtn.set(L + (id - B_FILTER) * 285, r.top + 84,
                    L + (id - B_FILTER) * 285 + 275, r.top + 138);
        }
        return mBtn;
    }

    /**
     * The north marker sits at the screen's centre when collapsed and slides toward 70 units from
     * the right edge as the map expands.
     */
    private float compassX() {
        RectF r = mapRect();
        return r.centerX() + (r.right - 70 - r.centerX()) * mExpansion;
    }

    private boolean hit(int id, float x, float y) {
        return btn(id).contains(x, y);
    }

    /**
     * The baseline at y + h/2 + 9.8 is 0.35 of the 28-unit text size below the button centre.
     */
    private void toolButton(Canvas c, int id, String label, int colour) {
        RectF r = btn(id);
        float x = r.left, y = r.top, w = r.width(), h = r.height();
        screenBox(c, x, y, w, h);
        mText.setTypeface(theme.font);
        mText.setTextSize(28);
        mText.setColor(colour);
        mText.setTextAlign(Paint.Align.CENTER);
        c.drawText(label, x + w / 2, y + h / 2 + 9.8f, mText);
        mText.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Nothing is drawn while the picker is shown, matching onTouchEvent, which ignores taps then.
     * A filter's LED and name light up while that filter is on.
     */
    private void mapControls(Canvas c) {
        if (mPickName.length > 0) return;
        toolButton(c, B_TOGGLE, mExplore ? "< DASHBOARD" : "EXPAND MAP >",
                theme.accent);
        if (!mExplore) return;
        toolButton(c, B_RECENTER, "RECENTER", theme.accent);
        toolButton(c, B_FIT, "FIT LEVEL", theme.accent);
        for (int i = 0; i < mFilters.length; i++) {
            RectF r = btn(B_FILTER + i);
            float x = r.left, y = r.top, h = r.height();
            screenBox(c, x, y, r.width(), h);
            led(c, x + 32, y + h / 2, 9, mFilters[i] ? 2 : 0, theme.accent);
            mText.setTypeface(theme.font);
            mText.setTextSize(24);
            mText.setColor(mFilters[i] ? theme.white : theme.muted);
            c.drawText(mFilterNames[i], x + 52, y + h / 2 + 8.4f, mText);
        }
    }

    /** Switches the map between near and far zoom. */
    void setZoomFar(boolean far) { mFar = far; invalidate(); }

    /** Redraws, keeping the radar sweep and marker pulses moving. */
    void tick() {
        invalidate();
    }

    void setSnapshot(String json) {
        // Null or empty input is ignored and keeps the previous state.
        if (json == null || json.isEmpty()) return;
        // An unchanged snapshot only retries a map that has not arrived yet.
        if (json.equals(mLast)) {
            // Covers a map whose pixels were not yet available from the source on an earlier try.
            if (mWantedMapGen != mMapGen) fetchMap(mWantedMapGen);
            return;
        }
        try {
            parse(new JSONObject(json));
            mLast = json;
        } catch (Exception e) {
            return;
        }
        invalidate();
    }

    private void parse(JSONObject o) {
        // Set before anything else, so even a snapshot that throws part way switches the panels
        // out of the waiting text.
        mHave = true;
        String lvl = o.optString("level", "");
        if (!lvl.equals(mLevelFile)) {
            // A new level resets the explore view.
            mPanX = mPanY = 0;
            mExploreZoom = 1;
        }
        mLevelFile = lvl;
        updateTheme();
        int dot = lvl.lastIndexOf('.');
        String name = o.optString("name", "");
        // A non-empty "name" wins; otherwise the file name is upper-cased, dropping the text after
        // its last dot, so "city.lvl" gives "CITY". A leading dot is kept.
        mLevel = !name.isEmpty() ? name
                : (dot > 0 ? lvl.substring(0, dot) : lvl).toUpperCase();
        int m = o.optInt("mode", -1);
        mMode = modeName(m);
        mCut = o.optInt("cut", 0) == 1;
        // Example: energy 45 with energy_max 150 gives 0.3. Without "energy" the value is -0.01,
        // which the dial draws as empty.
        mEnergy = (float) (o.optDouble("energy", -1.0) / o.optDouble("energy_max", 100.0));
        mEnergyText = String.valueOf(Math.round(o.optDouble("energy", 0.0)));
        mEnergyIcon = o.optInt("energy_icon", -1);
        mScore = String.valueOf(o.optInt("score", 0));
        int s = (int) o.optDouble("time", 0.0);
        // Whole seconds to mm:ss with zero padding, e.g. 754 gives "12:34" and 65 gives "01:05".
        mTime = (s / 60 < 10 ? "0" : "") + (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);

        JSONObject b = o.optJSONObject("boss");
        // The bar shows when the game asks for it or when hp is below 1. Without a "boss" object,
        // the last hp and name are kept.
        mBoss = b != null && (b.optInt("bar", 0) == 1 || b.optDouble("hp", 1.0) < 1.0);
        if (b != null) {
            mBossHp = (float) b.optDouble("hp", 0.0);
            mBossName = b.optString("name", "Boss").toUpperCase();
        }

        // The neutrons and checkpoints arrays read [got, total, icon]; each collect entry reads
        // [?, got, total, icon], with its first field unused. A neutron or checkpoint tile appears
        // only when its total is above zero.
        JSONArray nt = o.optJSONArray("neutrons");
        JSONArray cps = o.optJSONArray("checkpoints");
        JSONArray cl = o.optJSONArray("collect");
        mNeutronIcon = nt != null ? nt.optInt(2, -1) : -1;
        int n = (nt != null && nt.optInt(1, 0) > 0 ? 1 : 0)
              + (cps != null && cps.optInt(1, 0) > 0 ? 1 : 0)
              + (cl != null ? cl.length() : 0);
        mColIcon = new int[n]; mColGot = new int[n]; mColAll = new int[n]; mColText = new String[n];
        int k = 0;
        // The collectables shown on THIS level, each with its own state.
        if (nt != null && nt.optInt(1, 0) > 0) {
            // The neutron tile shows the energy icon when one is given, otherwise the neutron
            // icon.
            mColIcon[k] = mEnergyIcon >= 0 ? mEnergyIcon : mNeutronIcon;
            mColGot[k] = nt.optInt(0, 0); mColAll[k++] = nt.optInt(1, 0); }
        if (cps != null && cps.optInt(1, 0) > 0) {
            // -2 marks a checkpoint with no icon, which drawLevel draws as a flag.
            mColIcon[k] = cps.optInt(2, -1) >= 0 ? cps.optInt(2, -1) : -2;
            mColGot[k] = cps.optInt(0, 0); mColAll[k++] = cps.optInt(1, 0); }
        for (int i = 0; cl != null && i < cl.length(); i++) {
            JSONArray ck = cl.optJSONArray(i); if (ck == null) continue;
            mColIcon[k] = ck.optInt(3, -1);
            mColGot[k] = ck.optInt(1, 0); mColAll[k++] = ck.optInt(2, 0); }
        for (int i = 0; i < n; i++) {
            // Count text is "got/total", e.g. "3/10"; drawLevel compares the numbers, not this
            // text.
            mColText[i] = mColGot[i] + "/" + mColAll[i];
            if (mColIcon[i] >= 0) fetchIcon(mColIcon[i]);
        }

        mGadgetIcon = o.optInt("gadget_icon", -1);
        mGadgetCharge = (float) o.optDouble("gadget_charge", -1.0);
        if (mGadgetIcon >= 0) fetchIcon(mGadgetIcon);

        // Sheet entries read [?, count, icon, owned, field 4, field 5]. The arrays are reallocated
        // only when the entry count changes, otherwise overwritten in place.
        JSONArray sh = o.optJSONArray("sheet");
        int sn = sh != null ? sh.length() : 0;
        if (mShIcon.length != sn) {
            mShIcon = new int[sn]; mShCount = new int[sn];
            mShCol = new int[sn]; mShRow = new int[sn];
            mShOwned = new boolean[sn]; mShText = new String[sn]; }
        // Sort key: field 5 in bands of 40, then field 4, with the entry
        // index in the low byte.
        long[] slot = new long[sn]; mShOwnedCount = 0;
        for (int i = 0; i < sn; i++) {
            JSONArray sq = sh.optJSONArray(i); if (sq == null) continue;
            mShIcon[i] = sq.optInt(2, -1); mShCount[i] = sq.optInt(1, 0);
            mShOwned[i] = sq.optInt(3, 0) != 0;
            if (mShOwned[i]) mShOwnedCount++;
            mShText[i] = mShCount[i] > 1 ? String.valueOf(mShCount[i]) : null;
            // Example: field 5 = 85, field 4 = 3, entry 7 gives (2 << 32) | (3 << 8) | 7. The sort
            // orders by band, then field 4, then entry index. Recovering the index with & 0xff
            // identifies entries only while there are at most 256.
            slot[i] = ((long) (sq.optInt(5, 0) / 40)) << 32
                    | ((long) sq.optInt(4, 0)) << 8 | i;
            if (mShIcon[i] >= 0) fetchIcon(mShIcon[i]);
        }
        Arrays.sort(slot);
        // Six columns, as many rows as needed.
        mShCols = 6;
        // Ceiling division: 13 entries give (13 + 5) / 6 = 3 rows, and an empty sheet still gets
        // one row.
        mShRows = Math.max(1, (sn + mShCols - 1) / mShCols);
        for (int place = 0; place < sn; place++) {
            int i = (int) (slot[place] & 0xff);
            // Fills the grid row by row in sorted order: place 7 lands in column 1, row 1.
            mShCol[i] = place % mShCols; mShRow[i] = place / mShCols;
        }
        mShSummary = mShOwnedCount + "/" + sn;

        String cap = o.optString("caption", "");
        mCaption = cap.isEmpty() ? new String[0] : cap.split("\n");

        JSONObject map = o.optJSONObject("map");
        // The wanted generation from before this snapshot; comparing it with the new one tells
        // whether the player moved on the same map.
        int previousGen = mWantedMapGen;
        int gen = map != null ? map.optInt("gen", 0) : 0;
        mMapW = map != null ? map.optInt("w", 0) : 0;
        mMapH = map != null ? map.optInt("h", 0) : 0;
        mMapS = map != null ? (float) map.optDouble("s", 1.0) : 1f;
        mWantedMapGen = gen;
        // Generation 0 means no map, and fetchMap clears the bitmap then.
        if (gen != mMapGen) fetchMap(gen);

        float oldJx = mJx, oldJy = mJy;
        boolean oldJimmy = mJimmy;
        JSONArray jm = o.optJSONArray("jimmy");
        mJimmy = jm != null && jm.length() >= 4;
        if (mJimmy) {
            mJx = (float) jm.optDouble(0, 0); mJy = (float) jm.optDouble(1, 0);
            mHx = (float) jm.optDouble(2, 0); mHy = (float) jm.optDouble(3, -1);
            // Drawing centres the player, so when the player moves on the same map the pan moves
            // by the same screen distance to keep the inspected spot still. Moving 10 map pixels
            // right at 0.5 logical per pixel adds 5 to mPanX, cancelling the -5 shift of the map's
            // left edge.
            if (mExplore && oldJimmy && previousGen == gen) {
                // Keep the inspected spot still while Jimmy moves on the same map.
                float px = mMapS / (mFar ? ZOOM_FAR : ZOOM_NEAR) * mExploreZoom;
                mPanX += (mJx - oldJx) * px;
                mPanY += (mJy - oldJy) * px;
            } else if (previousGen != gen) {
                mPanX = mPanY = 0;
            }
        }

        JSONArray pts = o.optJSONArray("pts");
        int pn = pts != null ? pts.length() : 0;
        mPtKind = new char[pn]; mPtX = new float[pn]; mPtY = new float[pn];
        mPtIcon = new int[pn]; mPtLabel = new String[pn];
        for (int i = 0; i < pn; i++) {
            JSONArray p = pts.optJSONArray(i); if (p == null) continue;
            // Each point reads [kind, x, y, arg]. An empty kind becomes '?', which drawPoint does
            // not draw.
            String kind = p.optString(0, "?");
            mPtKind[i] = kind.isEmpty() ? '?' : kind.charAt(0);
            mPtX[i] = (float) p.optDouble(1, 0); mPtY[i] = (float) p.optDouble(2, 0);
            Object arg = p.opt(3);
            // A numeric arg is an icon index; a string arg is a label.
            mPtIcon[i] = arg instanceof Number ? ((Number) arg).intValue() : -1;
            if (arg instanceof String) {
                String label = (String) arg;
                int d = label.lastIndexOf('.');
                // The label drops the text after its last dot and is upper-cased, so "lab.lvl"
                // gives "LAB". A label without a dot, or with only a leading one, is kept as given
                // and not upper-cased.
                mPtLabel[i] = d > 0 ? label.substring(0, d).toUpperCase() : label;
            }
            if (mPtIcon[i] >= 0) fetchIcon(mPtIcon[i]);
        }
        mGoddard = false;
        for (int i = 0; i < pn; i++) if (mPtKind[i] == 'g') mGoddard = true;

        JSONObject pk = o.optJSONObject("picker");
        JSONArray cd = pk != null ? pk.optJSONArray("cards") : null;
        int pc = cd != null ? cd.length() : 0;
        // Cards read [name, wire icon, colour icon]; the arrays are reallocated only when the card
        // count changes.
        if (mPickName.length != pc) {
            mPickName = new String[pc]; mPickWire = new int[pc]; mPickColour = new int[pc]; }
        mPickSel = pk != null ? pk.optInt("sel", -1) : -1;
        for (int i = 0; i < pc; i++) {
            JSONArray p = cd.optJSONArray(i);
            mPickName[i] = p != null ? p.optString(0, "") : "";
            mPickWire[i] = p != null ? p.optInt(1, -1) : -1;
            mPickColour[i] = p != null ? p.optInt(2, -1) : -1;
            if (mPickWire[i] >= 0) fetchIcon(mPickWire[i]);
            if (mPickColour[i] >= 0) fetchIcon(mPickColour[i]);
        }

        // Safe to repeat each parse: fetchIcon returns at once for cached indices.
        if (mNeutronIcon >= 0) fetchIcon(mNeutronIcon);
        if (mEnergyIcon >= 0) fetchIcon(mEnergyIcon);
    }

    /**
     * The source's array reads {gen, w, h, argb...}. It is queried only for positive generations.
     * A reply for another generation or a short array leaves the current bitmap and mMapGen
     * unchanged, so setSnapshot retries later. The old bitmap is recycled only after the new
     * pixels pass the checks.
     */
    private void fetchMap(int gen) {
        if (mSource == null) return;
        int[] m = gen > 0 ? mSource.map() : null;
        if (m == null || m.length < 3 || m[0] != gen) {
            if (gen == 0) { mMap = null; mMapGen = 0; }
            return;
        }
        int w = m[1], h = m[2];
        if (w <= 0 || h <= 0 || m.length < 3 + w * h) return;
        int[] px = new int[w * h];
        System.arraycopy(m, 3, px, 0, px.length);
        if (mMap != null) mMap.recycle();
        mMap = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        mMapGen = gen;
    }

    /**
     * Icon arrays read {w, h, argb...}. A failed fetch is not cached, so the next parse asks
     * again.
     */
    private void fetchIcon(int n) {
        if (mSource == null || mIcons.containsKey(n)) return;
        int[] a = mSource.icon(n);
        if (a == null || a.length < 2 || a.length < 2 + a[0] * a[1]) return;
        int[] px = new int[a[0] * a[1]];
        System.arraycopy(a, 2, px, 0, px.length);
        mIcons.put(n, Bitmap.createBitmap(px, a[0], a[1], Bitmap.Config.ARGB_8888));
        // Greyscale copy at 34% of the original alpha for locked cells; the
        // icon keeps its shape but reads as not owned.
        for (int i = 0; i < px.length; i++) {
            int p = px[i], a8 = p >>> 24;
            // Luma weights 30/59/11. Opaque red 0xFFFF0000 gives grey 255*30/100 = 76 (0x4C) and
            // alpha 255*34/100 = 86 (0x56), so the pixel becomes 0x564C4C4C.
            int g = ((p >> 16 & 255) * 30 + (p >> 8 & 255) * 59 + (p & 255) * 11) / 100;
            px[i] = (a8 * 34 / 100) << 24 | g << 16 | g << 8 | g;
        }
        mIconsDim.put(n, Bitmap.createBitmap(px, a[0], a[1], Bitmap.Config.ARGB_8888));
    }

    @Override
    protected void onDraw(Canvas cv) {
        final int rw = getWidth(), rh = getHeight();
        if (rw <= 0 || rh <= 0) return;

        // Same fit as layoutScale, with ox/oy the letterbox offsets in device pixels.
        float us = Math.min(rw / LW, rh / LH);
        float ox = (rw - LW * us) / 2f, oy = (rh - LH * us) / 2f;

        // The map edge starts each frame at its collapsed position; it is set from mExpansion
        // before the map is drawn.
        R_MAP.left = 440;
        // Rebakes both the case and the plates on a size change, or after updateTheme released
        // mChrome.
        if (mChrome == null || mChromeW != rw || mChromeH != rh) {
            buildChrome(rw, rh, us, ox, oy);
        }

        // Background case, baked once per size.
        cv.drawBitmap(mCase, 0, 0, null);

        // The panels slide as one already-composited layer. The clip follows
        // the map boundary so no panel pixels leak past it during the 250ms
        // collapse/expand transition.
        cv.save();
        // Works in device pixels: the baked plates shift left by 440*mExpansion*us and are clipped
        // to what remains of the left column. At mExpansion 0.5 and us 1, they shift 220 and show
        // 220 wide.
        cv.clipRect(ox, oy, ox + (440 - 440 * mExpansion) * us, oy + LH * us);
        cv.drawBitmap(mChrome, -440 * mExpansion * us, 0, null);
        cv.restore();

        cv.save();
        cv.translate(ox, oy);
        cv.scale(us, us);

        cv.save();
        // The live panel contents slide and clip like the baked plates, here in logical units.
        cv.clipRect(0, 0, 440 - 440 * mExpansion, LH);
        cv.translate(-440 * mExpansion, 0);

        drawBrand(cv);
        if (!mHave) lcdText(cv, "WAITING FOR THE GAME", 44, 550, 28, theme.accent);
        else {
            drawGauges(cv);
            drawLevel(cv);
            drawSheet(cv);
        }
        cv.restore();

        // The map plate and recessed bezel are baked into one layer, rebuilt
        // when the width changes; the map contents stay live.
        R_MAP.left = 440 - 420 * mExpansion;
        int mapWidth = Math.round(R_MAP.width());
        if (mMapChrome == null || mMapChromeWidth != mapWidth) {
            if (mMapChrome != null) mMapChrome.recycle();
            mMapChromeWidth = mapWidth;
            // Plate plus CHROME_PAD on each side: (width + 32) by 1040 + 32. It is baked in
            // logical units and scaled by us when drawn.
            mMapChrome = Bitmap.createBitmap(mapWidth + 32, 1072,
                    Bitmap.Config.ARGB_8888);
            Canvas mc = new Canvas(mMapChrome);
            // Shifts the bake so R_MAP's top-left corner lands at (16, 16) in the bitmap.
            mc.translate(CHROME_PAD - R_MAP.left, CHROME_PAD - R_MAP.top);
            plate(mc, R_MAP);
            drawMapRecess(mc);
        }
        mRect.set(R_MAP.left - CHROME_PAD, R_MAP.top - CHROME_PAD,
                R_MAP.right + CHROME_PAD, R_MAP.bottom + CHROME_PAD);
        cv.drawBitmap(mMapChrome, null, mRect, mBmp);
        drawMapTitle(cv);

        // A world picker takes the place of the map for as long as the snapshot lists cards.
        if (mPickName.length > 0) drawPicker(cv); else drawMap(cv);
        mapControls(cv);
        cv.restore();
    }

    private void drawBrand(Canvas cv) {
        lcdText(cv, "JIMMY NEUTRON", 102, 56, 30, theme.ink);
        lcdText(cv, theme.alien ? "YOKIAN INTERFACE" : "RETROVILLE LABS",
                102, 88, 28, theme.muted);
    }

    private void drawMapTitle(Canvas cv) {
        float x = R_MAP.left, r = R_MAP.right;
        // Leaves 220 units at the right for the clock.
        fittedText(cv, mLevel, x + 36, 69, R_MAP.width() - 220,
                34, theme.ink);
        mText.setTextAlign(Paint.Align.RIGHT);
        mText.setTypeface(theme.font); mText.setTextSize(30); mText.setColor(theme.muted);
        cv.drawText(mTime, r - 39, 69, mText);
        mText.setTextAlign(Paint.Align.LEFT);
        led(cv, x + 46, 1005, 7, 2, mCut ? theme.hot : theme.accent);
        // The cut-scene flag overrides the mode name and turns the LED to the hot colour.
        lcdText(cv, mCut ? "CUT SCENE" : mMode, x + 66, 1016, 28, theme.ink);
        mText.setTextAlign(Paint.Align.RIGHT);
        mText.setColor(theme.muted);
        cv.drawText(theme.alien ? "YOKIAN TELEMETRY" : "ATOMIC FIELD MONITOR", r - 39, 1050, mText);
        mText.setTextAlign(Paint.Align.LEFT);
    }

    // --- status panels ---
    private void drawGauges(Canvas c) {
        float x = R_GAUGE.left, y = R_GAUGE.top + 95;
        dial(c, x + 108, y, 78, mEnergy);

        mText.setTypeface(theme.font); mText.setTextSize(40); mText.setColor(theme.alien ? theme.accent : theme.ink);
        mText.setTextAlign(Paint.Align.CENTER);
        c.drawText(mEnergyText, x + 108, y + 51, mText);
        mText.setTextAlign(Paint.Align.LEFT);
        engraved(c, "ENERGY", x + 108, y + 98, 28, true);
        Bitmap e = mIcons.get(mEnergyIcon);
        if (theme.alien && e != null) drawIcon(c, e, x + 108, y - 20, 39);

        engraved(c, "SCORE", x + 218, y - 59, 28, false);
        String score = mScore;
        while (score.length() < 6) score = "0" + score;
        fittedText(c, score, x + 218, y - 18, 166, 40, theme.ink);
        fittedText(c, mBoss ? mBossName : "GADGET", x + 218, y + 20, 166, 28, theme.muted);
        if (mBoss) {
            lcd(c, x + 218, y + 42, 160, 34);
            mFill.setColor(theme.danger);
            // Bar width is 160 times hp clamped to 0..1, so hp 0.25 fills 40 units.
            mRect.set(x + 218, y + 42, x + 218 + 160 * Math.max(0, Math.min(1, mBossHp)), y + 76);
            c.drawRoundRect(mRect, theme.pill, theme.pill, mFill);
        } else {
            button(c, x + 246, y + 59, 30, 2);
            Bitmap g = mIcons.get(mGadgetIcon);
            if (g != null) drawIcon(c, g, x + 246, y + 59, 49);
            else lcdText(c, "—", x + 234, y + 71, 30, theme.muted);
            if (mGadgetCharge >= 0) {
                lcdText(c, Math.round(mGadgetCharge) + "%", x + 292, y + 58, 28, theme.accent);
                lcd(c, x + 292, y + 74, 88, 10);
                mFill.setColor(mGadgetCharge > 0 ? theme.accent : theme.danger);
                // At least 2% of the bar is drawn, so a zero charge still shows a sliver in the
                // danger colour.
                mRect.set(x + 292, y + 74, x + 292 + 88 * Math.max(0.02f, Math.min(1, mGadgetCharge / 100f)), y + 84);
                c.drawRoundRect(mRect, theme.pill, theme.pill, mFill);
            } else {
                lcdText(c, "NONE", x + 293, y + 69, 28, theme.muted);
            }
        }
    }

    private void drawLevel(Canvas c) {
        RectF r = R_LEVEL;
        engraved(c, "THIS LEVEL", r.left + 26, r.top + 37, 18, false);
        // Tiles are (404 - 44) / 3 = 120 wide. Tile 4 sits at column 1, row 1, i.e. 120 right and
        // 56 down from the first.
        float x = r.left + 22, y = r.top + 51, w = (r.width() - 44) / 3, h = 49;
        // Only the first nine collectables fit; the rest are not shown.
        int showable = 9; // 3 columns x 3 rows is all that fits here
        if (mColIcon.length == 0) {
            lcdText(c, "NOTHING TO COLLECT", x + 6, y + 36, 20, theme.muted);
        }
        for (int i = 0; i < mColIcon.length && i < showable; i++) {
            float cx = x + (i % 3) * w, cy = y + (i / 3) * (h + 7);
            // A full count lights the tile.
            boolean complete = mColAll[i] > 0 && mColGot[i] >= mColAll[i];
            lcd(c, cx, cy, w - 8, h);
            float iconX = cx + 19, iconY = cy + h / 2f;
            Bitmap cb = mColIcon[i] >= 0 ? mIcons.get(mColIcon[i]) : null;
            if (cb != null) drawIcon(c, cb, iconX - 2, iconY, 33);
            else if (mColIcon[i] == -2) flag(c, iconX, iconY, 14, theme.accent);
            else star(c, iconX, iconY, 16, theme.hot);
            mText.setTypeface(theme.font); mText.setTextAlign(Paint.Align.LEFT);
            mText.setTextSize(28);
            // Long counts shrink to fit beside the icon.
            float available = w - 49;
            float measured = mText.measureText(mColText[i]);
            // Example: 71 units available and text measuring 100 shrinks the size to 28 * 0.71,
            // about 19.9. drawText is called directly, so this size is not raised back to 28.
            if (measured > available) mText.setTextSize(28 * available / measured);
            mText.setColor(complete ? theme.hot : theme.ink);
            c.drawText(mColText[i], cx + 35, cy + 34, mText);
            if (complete) led(c, cx + w - 18, cy + 10, 4, 2, theme.accent);
        }
    }

    private void drawSheet(Canvas c) {
        RectF r = R_SHEET;
        engraved(c, "INVENTORY", r.left + 26, r.top + 42, 18, false);
        engraved(c, mShSummary, r.right - 30, r.top + 42, 18, false, true);
        float x = r.left + 20, y = r.top + 62;
        // Cells are 364 / 6, about 60.7 units wide, and 358 / rows tall (about 119.3 with three
        // rows); icons take the smaller side minus 6.
        float cw = (r.width() - 40) / mShCols, ch = (r.bottom - 58 - y) / mShRows;
        float iconH = Math.min(cw, ch) - 6;
        for (int i = 0; i < mShIcon.length; i++) {
            float cx = x + cw * (mShCol[i] + 0.5f), cy = y + ch * (mShRow[i] + 0.5f);
            mRect.set(cx - cw / 2 + 2, cy - ch / 2 + 2,
                    cx + cw / 2 - 2, cy + ch / 2 - 2);
            mFill.setShader(null);
            mFill.setColor(theme.iconWell);
            c.drawRoundRect(mRect, theme.slotRadius, theme.slotRadius, mFill);
            if (mShOwned[i]) {
                mStroke.setShader(null);
                mStroke.setStrokeWidth(2);
                mStroke.setColor(theme.accent);
                c.drawRoundRect(mRect, theme.slotRadius, theme.slotRadius, mStroke);
            }
            // Locked cells draw the dimmed copy of the same icon.
            Bitmap b = mShIcon[i] >= 0
                    ? (mShOwned[i] ? mIcons : mIconsDim).get(mShIcon[i]) : null;
            if (b != null) drawIcon(c, b, cx, cy, iconH);
            // The count badge appears only on owned entries with a count above one.
            if (mShOwned[i] && mShText[i] != null) {
                mFill.setColor(alpha(theme.screen, 200));
                c.drawCircle(cx + cw / 2 - 17, cy + ch / 2 - 17, 18, mFill);
                mText.setTypeface(theme.font);
                mText.setTextAlign(Paint.Align.CENTER);
                mText.setTextSize(28); mText.setColor(theme.accent);
                c.drawText(mShText[i], cx + cw / 2 - 17, cy + ch / 2 - 7, mText);
                mText.setTextAlign(Paint.Align.LEFT);
            }
        }
        // Lit when any point of kind 'g' is on the map.
        led(c, r.left + 29, 1031, 5, mGoddard ? 2 : 0, theme.accent);
        lcdText(c, "GODDARD", r.left + 45, 1041, 28, theme.muted);
        lcdText(c, mGoddard ? "ONLINE" : "—", r.left + 260, 1041, 28, theme.muted);
    }

    // --- map CRT ---

    /**
     * Draws the level map centred on Jimmy (or panned in explore mode), its
     * markers and labels, then the fixed screen instruments.
     */
    private void drawMap(Canvas c) {
        RectF a = mRect2; a.set(mapRect());
        float cx = a.centerX(), cy = a.centerY();
        c.save();
        mPath.reset();
        mPath.addRoundRect(a, theme.tvRadius - 5, theme.tvRadius - 5, Path.Direction.CW);
        // Clips to the rounded screen so the map, grid, scanlines and sweep stay inside the glass.
        c.clipPath(mPath);

        // Background grid.
        mStroke.setColor(theme.grid);
        mStroke.setStrokeWidth(2);
        // The grid is fixed to the screen at 64-unit spacing and does not scroll with the map.
        for (float x = a.left; x < a.right; x += 64) c.drawLine(x, a.top, x, a.bottom, mStroke);
        for (float y = a.top; y < a.bottom; y += 64) c.drawLine(a.left, y, a.right, y, mStroke);

        // Areas that labels must stay out of: title, buttons, compass, caption.
        mLabels.clear();
        mLabelBounds.set(a.left + 24, a.top + 90, a.right - 24, a.bottom - 70);
        // Screen position of the player marker, which moves off centre only by the explore pan.
        float jx = cx + (mExplore ? mPanX : 0), jy = cy + (mExplore ? mPanY : 0);
        // Fixed reservations: the title corner, then either the whole tool-row band or just the
        // toggle button, the compass, and a 190-unit band for the caption box.
        mLabels.add(new RectF(a.left, a.top, a.left + 280, a.top + 90));
        if (mExplore && mPickName.length == 0)
            mLabels.add(new RectF(a.left, a.top, a.right, a.top + TOOL_H));
        else if (mPickName.length == 0) mLabels.add(new RectF(btn(B_TOGGLE)));
        mLabels.add(new RectF(compassX() - 30, a.top + 14,
                compassX() + 30, a.top + 62));
        if (mCaption.length > 0) mLabels.add(new RectF(a.left, a.bottom - 190, a.right, a.bottom));
        // Both a map bitmap and a player position are needed to place anything on the map.
        boolean actualLevel = mMap != null && mJimmy;
        if (actualLevel) {
            // Logical pixels per map pixel at the current zoom.
            float fit = mExplore ? mExploreZoom : 1f;
            // Example: s = 2.5 at near zoom gives 0.5 logical per map pixel; an explore zoom of 2
            // makes it 1.0.
            float px = mMapS / (mFar ? ZOOM_FAR : ZOOM_NEAR) * fit;
            // Chosen so the player's map position lands on the screen centre, plus the explore
            // pan.
            float left = cx - mJx * px + (mExplore ? mPanX : 0);
            float top = cy - mJy * px + (mExplore ? mPanY : 0);
            // If the descriptor's size no longer matches the bitmap (new descriptor, old pixels),
            // the bitmap is skipped but markers still draw.
            if (mMapW == mMap.getWidth() && mMapH == mMap.getHeight()) {
                mRect.set(left, top, left + mMapW * px, top + mMapH * px);
                mBmp.setAlpha(theme.alien ? 196 : 222);
                c.drawBitmap(mMap, null, mRect, mBmp); mBmp.setAlpha(255);
            }
            float scale = mFar ? .7f : 1f;
            // Keep labels off Jimmy's marker.
            reserveJimmy(jx, jy);
            int np = mPtKind.length;
            boolean[] used = new boolean[np];
            float[] px0 = new float[np], py0 = new float[np];
            for (int i = 0; i < np; i++) {
                px0[i] = left + mPtX[i] * px;
                py0[i] = top + mPtY[i] * px;
            }
            // Exits of the same kind and label within 90 px merge into one
            // marker at their average position.
            for (int i = 0; i < np; i++) {
                char kind = mPtKind[i];
                if ((kind != 'x' && kind != 'X') || used[i] || mPtLabel[i] == null
                        || !showMarker(kind)) continue;
                float sx = px0[i], sy = py0[i]; int n = 1;
                for (int j = i + 1; j < np; j++) {
                    if (used[j] || mPtKind[j] != mPtKind[i] || !mPtLabel[i].equals(mPtLabel[j])) continue;
                    if (Math.hypot(px0[j] - px0[i], py0[j] - py0[i]) > 90) continue;
                    used[j] = true; sx += px0[j]; sy += py0[j]; n++;
                }
                px0[i] = sx / n; py0[i] = sy / n;
            }
            for (int i = 0; i < np; i++) {
                char kind = mPtKind[i];
                // Only icon kinds reserve space; exits get their boxes through their labels.
                if (kind != 'p' && kind != 'n' && kind != 'c' && kind != 'r') continue;
                if (!showMarker(kind)) continue;
                // Icon markers reserve a 60 px square so labels stay off them.
                mLabels.add(new RectF(px0[i] - 30, py0[i] - 30, px0[i] + 30, py0[i] + 30));
            }
            // Open exits first, then objectives, then everything else.
            for (int pass = 0; pass < 3; pass++) {
                for (int i = 0; i < mPtKind.length; i++) {
                    int priority = mPtKind[i] == 'x' ? 0 : mPtKind[i] == 'o' ? 1 : 2;
                    if (priority != pass) continue;
                    float x = px0[i], y = py0[i];
                    char kind = mPtKind[i];
                    if (used[i] || !showMarker(kind)) continue;
                    // Objectives and exits beyond the rim get an edge marker;
                    // other points off screen are skipped.
                    boolean edge = kind == 'o' || kind == 'x' || kind == 'X';
                    // Edge-capable points must sit 12 units inside the rim to draw in place,
                    // otherwise they get an edge arrow. Other points draw up to 40 units outside
                    // the rim, where the clip trims them.
                    float margin = edge ? -12 : 40;
                    boolean visible = x > a.left - margin && x < a.right + margin
                            && y > a.top - margin && y < a.bottom + margin;
                    if (visible) drawPoint(c, kind, x, y, mPtIcon[i], mPtLabel[i], scale);
                    else if (edge) edgeMarker(c, a, cx, cy, x, y, kind, mPtLabel[i]);
                }
            }
            // Drawn last so the player marker sits above every other marker.
            jimmy(c, cx + (mExplore ? mPanX : 0), cy + (mExplore ? mPanY : 0));
        } else {
            // Blank before the first snapshot; afterwards "NO SIGNAL" means no map bitmap or no
            // player position.
            lcdText(c, mHave ? "NO SIGNAL" : "", cx - 95, cy, 30, theme.muted);
        }

        // Scanlines.
        mStroke.setShader(null);
        mStroke.setStrokeWidth(2); mStroke.setColor(alpha(theme.screen, 28));
        for (float y = a.top; y < a.bottom; y += 4) c.drawLine(a.left, y, a.right, y, mStroke);

        // Radar sweep, one turn every six seconds.
        float sweep = SystemClock.uptimeMillis() % 6000L / 6000f * 360f;
        // Half the screen diagonal, so the sweep reaches the corners.
        float reach = (float) Math.hypot(a.width(), a.height()) / 2f;
        mRect.set(cx - reach, cy - reach, cx + reach, cy + reach);
        mFill.setShader(null);
        for (int t = 0; t < 10; t++) {
            mFill.setColor(alpha(theme.accent, 22 - t * 2));
            c.drawArc(mRect, sweep - 90 - (t + 1) * 4, 4, true, mFill);
        }
        mStroke.setColor(alpha(theme.accent, 150)); mStroke.setStrokeWidth(2);
        double ang = Math.toRadians(sweep - 90);
        c.drawLine(cx, cy, cx + (float) Math.cos(ang) * reach,
                cy + (float) Math.sin(ang) * reach, mStroke);
        // Ends the screen clip; the instruments below draw unclipped.
        c.restore();

        // Fixed instruments: side ticks, north marker, zoom label and a
        // 1000-unit scale bar.
        mStroke.setColor(theme.accent); mStroke.setStrokeWidth(2);
        for (int k = 0; k < 16; k++) {
            float tick = a.top + 120 + k * 40;
            // Sixteen ticks 40 units apart; every fourth is longer.
            c.drawLine(a.left + 12, tick, a.left + 12 + (k % 4 == 0 ? 17 : 8), tick, mStroke);
        }
        float compassX = compassX();
        lcdText(c, "N", compassX - 9, a.top + 51, 30, theme.accent);
        mFill.setColor(theme.accent);
        mPath.reset(); mPath.moveTo(compassX, a.top + 19);
        mPath.lineTo(compassX - 8, a.top + 27); mPath.lineTo(compassX + 8, a.top + 27); mPath.close();
        c.drawPath(mPath, mFill);
        lcdText(c, mFar ? "ZOOM FAR" : "ZOOM NEAR", a.left + 46, a.bottom - 31, 28, theme.accent);
        // One map pixel spans mMapS / divisor * zoom logical units, so this bar covers 1000 /
        // mMapS map pixels. At near zoom and zoom 1 it is 200 units long, at far zoom about 83.
        float barUnits = 1000f / (mFar ? ZOOM_FAR : ZOOM_NEAR);
        float barPixels = barUnits * (mExplore ? mExploreZoom : 1f);
        mStroke.setColor(theme.accent); mStroke.setStrokeWidth(2);
        float barX = a.right - 24 - barPixels, barY = a.bottom - 36;
        c.drawLine(barX, barY, barX + barPixels, barY, mStroke);
        c.drawLine(barX, barY - 8, barX, barY + 8, mStroke);
        c.drawLine(barX + barPixels, barY - 8, barX + barPixels, barY + 8, mStroke);
        lcdText(c, "1000",
                Math.min(barX + barPixels / 2 - 24, a.right - 100),
                barY - 12, 18, theme.accent);

        // Direction and name of the open exit nearest to Jimmy.
        int exit = -1;
        float bd = Float.MAX_VALUE;
        // Squared distances in map pixels over every 'x' point, including exits hidden by filters
        // or merged away; nothing is found without a player position.
        for (int i = 0; mJimmy && i < mPtKind.length; i++) {
            if (mPtKind[i] != 'x') continue;
            float dx = mPtX[i] - mJx, dy = mPtY[i] - mJy;
            float dd = dx * dx + dy * dy;
            if (dd < bd) { bd = dd; exit = i; }
        }
        if (exit >= 0) {
            // When expanded, the box moves down 123 units so its top sits at 150, just below the
            // tool rows.
            float bx = a.left + 16, by = a.top + 27 + 123 * mExpansion;
            screenBox(c, bx, by, 270, 76);
            float chipX = bx + 28, chipY = by + 26;
            float dx = mPtX[exit] - mJx, dy = mPtY[exit] - mJy;
            float dlen = (float) Math.sqrt(bd);
            // A zero distance falls back to pointing straight up.
            if (dlen > .001f) { dx /= dlen; dy /= dlen; }
            else { dx = 0; dy = -1; }
            mFill.setShader(null); mFill.setColor(theme.accent);
            mPath.reset();
            // Arrowhead along the unit direction: tip 18 ahead, back corners 12 behind and 12 to
            // either side, and a notch 5 behind the centre.
            mPath.moveTo(chipX + 18 * dx, chipY + 18 * dy);
            mPath.lineTo(chipX - 12 * dx - 12 * dy, chipY - 12 * dy + 12 * dx);
            mPath.lineTo(chipX - 5 * dx, chipY - 5 * dy);
            mPath.lineTo(chipX - 12 * dx + 12 * dy, chipY - 12 * dy - 12 * dx);
            mPath.close(); c.drawPath(mPath, mFill);
            lcdText(c, "EXIT", bx + 56, by + 27, 28, theme.muted);
            fittedText(c, mPtLabel[exit] != null ? mPtLabel[exit] : "", bx + 56, by + 60,
                    190, 28, theme.accent);
        }
        // The last three caption lines, in a box above the bottom edge.
        if (mCaption.length > 0) {
            int shown = Math.min(3, mCaption.length);
            // Three lines make a 118-unit box whose top sits 170 above the screen bottom, inside
            // the 190-unit band reserved for labels.
            float ph = shown * 34 + 16;
            float px = a.left + 16, py = a.bottom - 52 - ph;
            screenBox(c, px, py, a.width() - 32, ph);
            for (int i = 0; i < shown; i++) {
                String line = mCaption[mCaption.length - shown + i];
                fittedText(c, line, px + 12, py + 32 + i * 34,
                        a.width() - 56, 28, theme.white);
            }
        }
    }

    /** The world picker, drawn in place of the map while the game shows one.
     * The selected card is raised, outlined in the accent colour and shows
     * its colour picture. */
    private void drawPicker(Canvas c) {
        RectF a = mRect2; a.set(mapRect());
        mFill.setShader(null); mFill.setColor(theme.screen);
        c.save();
        mPath.reset();
        mPath.addRoundRect(a, theme.tvRadius - 5, theme.tvRadius - 5, Path.Direction.CW);
        c.clipPath(mPath);
        c.drawRect(a.left, a.top, a.right, a.bottom, mFill);
        lcdText(c, "VOX", a.left + 30, a.top + 70, 44, theme.accent);
        lcdText(c, "CHOOSE A WORLD", a.left + 150, a.top + 70,
                34, theme.muted);

        int n = mPickName.length, gap = 18;
        // Cards share the width after a 20-unit margin each side and 18-unit gaps. Three cards on
        // the collapsed 736-wide screen are (736 - 40 - 36) / 3 = 220 wide and min(560, 528) = 528
        // tall.
        float cardW = (a.width() - 40 - gap * (n - 1)) / n;
        // Equal-width portrait cards, height capped at 560.
        float cardH = Math.min(560, cardW * 2.4f);
        float top = a.centerY() - cardH / 2 + 10;
        for (int i = 0; i < n; i++) {
            boolean sel = i == mPickSel;
            float cx = a.left + 20 + i * (cardW + gap);
            float y = top - (sel ? 10 : 0);
            if (sel) {
                mFill.setColor(alpha(theme.accent, 60));
                mRect.set(cx - 12, y - 12, cx + cardW + 12, y + cardH + 12);
                c.drawRoundRect(mRect, theme.radius, theme.radius, mFill);
            }
            mFill.setColor(alpha(theme.screen, 110));
            mRect.set(cx + 4, y + 7, cx + cardW + 4, y + cardH + 7);
            c.drawRoundRect(mRect, theme.radius, theme.radius, mFill);
            mFill.setColor(sel ? theme.panel : theme.panel2);
            mRect.set(cx, y, cx + cardW, y + cardH);
            c.drawRoundRect(mRect, theme.radius, theme.radius, mFill);
            mStroke.setShader(null);
            mStroke.setStrokeWidth(sel ? 5 : 2);
            mStroke.setColor(sel ? theme.accent : theme.edge);
            mStroke.setStyle(Paint.Style.STROKE);
            c.drawRoundRect(mRect, theme.radius, theme.radius, mStroke);

            float px0 = cardW - 36, x = cx + 18, py = y + 22;
            mFill.setColor(theme.white);
            mRect.set(x - 4, py - 4, x + px0 + 4, py + px0 + 4);
            c.drawRoundRect(mRect, theme.slotRadius, theme.slotRadius, mFill);
            mFill.setColor(theme.screen);
            c.drawRect(x, py, x + px0, py + px0, mFill);
            // The selected card shows its colour picture and falls back to the wire picture if the
            // colour one is missing.
            Bitmap p = mIcons.get(sel ? mPickColour[i] : mPickWire[i]);
            if (p == null) p = mIcons.get(mPickWire[i]);
            if (p != null) drawIcon(c, p, x + px0 / 2, py + px0 / 2, px0);
            if (!sel) {
                mFill.setColor(alpha(theme.accent, 90));
                c.drawRect(x, py, x + px0, py + px0, mFill);
            }
            // Size the name to the card width.
            String name = mPickName[i];
            // Shrinks with name length, counting at least 4 characters: a 220-wide card and a
            // 10-character name give 196 / 6.6, about 29.7. fittedText still raises anything below
            // 28.
            float nameSize = Math.min(34, (cardW - 24) / (Math.max(4, name.length()) * 0.66f));
            fittedText(c, name, cx + 12, py + px0 + 26 + Math.max(28, nameSize),
                    cardW - 24, nameSize, theme.ink);

            float by = y + cardH - 46;
            // Selected cards get a lit LED; the others get the muted state.
            led(c, cx + cardW / 2, by, 14, sel ? 2 : 1, theme.accent);
            if (sel) engraved(c, "A  GO", cx + cardW / 2, by + 40, 20, true);
        }
        lcdText(c, "< >  CHOOSE    A  GO    B  BACK",
                a.left + 30, a.bottom - 34, 28, theme.muted);
        c.restore();
    }

    /** One map marker, centred on its point. `scale` shrinks the icon
     * markers at far zoom. */
    private void drawPoint(Canvas c, char kind, float x, float y,
                           int icon, String label, float scale) {
        Bitmap b = icon >= 0 ? mIcons.get(icon) : null;
        // Glow colour by kind: danger for enemies, closed exits and 'r', hot for objectives,
        // accent otherwise. The shadow is set on both shared paints and cleared at the end so
        // later drawing does not glow.
        int glow = kind == 'e' || kind == 'X' || kind == 'r' ? theme.danger
                : kind == 'o' ? theme.hot : theme.accent;
        mFill.setShadowLayer(theme.glow, 0, 0, glow);
        mStroke.setShadowLayer(theme.glow, 0, 0, glow);
        switch (kind) {
            case 'p':
                if (b != null) {
                    mFill.setShader(null);
                    mFill.setColor(alpha(theme.screen, 170));
                    c.drawCircle(x, y, 26 * scale, mFill);
                    drawIcon(c, b, x, y, 46 * scale);
                }
                else star(c, x, y, 12 * scale, theme.hot);
                break;
            case 'n':
                // The game's own icon is the marker; the atom is the fallback.
                if (b != null) {
                    mFill.setShader(null);
                    mFill.setColor(alpha(theme.screen, 150));
                    c.drawCircle(x, y, 15 * scale, mFill);
                    drawIcon(c, b, x, y, 38 * scale);
                }
                else atom(c, x, y, 10 * scale, theme.accent);
                break;
            case 'r':
                if (b != null) {
                    mFill.setShader(null);
                    mFill.setColor(alpha(theme.screen, 150));
                    c.drawCircle(x, y, 18 * scale, mFill);
                    drawIcon(c, b, x, y, 38 * scale);
                }
                else atom(c, x, y, 11 * scale, theme.danger);
                break;
            case 'o': {
                // A 1.2-second pulse: at t = 0.5 the ring has radius 27 and alpha 127, growing to
                // 40 as it fades out.
                float t = SystemClock.uptimeMillis() % 1200L / 1200f;
                mStroke.setShader(null); mStroke.setStrokeWidth(2);
                mStroke.setColor(alpha(theme.hot, (int) ((1 - t) * 255)));
                c.drawCircle(x, y, 14 + t * 26, mStroke);
                star(c, x, y, 14, theme.hot);
                break;
            }
            case 'c':
                if (b != null) {
                    mFill.setShader(null);
                    mFill.setColor(alpha(theme.screen, 150));
                    c.drawCircle(x, y, 20 * scale, mFill);
                    drawIcon(c, b, x, y, 40 * scale);
                }
                else flag(c, x, y, 12 * scale, theme.accent);
                break;
            case 'f': atom(c, x, y, 11 * scale, theme.white); break;
            case 'e':
                mFill.setShader(null); mFill.setColor(theme.danger);
                mPath.reset();
                mPath.moveTo(x, y - 10); mPath.lineTo(x + 9, y); mPath.lineTo(x, y + 10); mPath.lineTo(x - 9, y); mPath.close();
                c.drawPath(mPath, mFill);
                break;
            case 'd':
                mStroke.setShader(null); mStroke.setStrokeWidth(2);
                mStroke.setColor(theme.white);
                c.drawLine(x - 10, y, x + 10, y, mStroke);
                break;
            case 'g':
                mStroke.setShader(null); mStroke.setStrokeWidth(2);
                mStroke.setColor(theme.white);
                c.drawCircle(x, y, 11, mStroke);
                mFill.setShader(null); mFill.setColor(theme.white);
                c.drawCircle(x, y, 4, mFill);
                break;
            case 'x':
            case 'X':
                // Open exits use the accent colour and closed ones the danger colour; only
                // labelled exits get a text label.
                boolean live = kind == 'x';
                int col = live ? theme.accent : theme.danger;
                mStroke.setShader(null);
                mStroke.setStrokeWidth(2); mStroke.setColor(col);
                mRect.set(x - 12, y - 18, x + 12, y + 18);
                c.drawRoundRect(mRect, theme.slotRadius, theme.slotRadius, mStroke);
                mFill.setShader(null); mFill.setColor(col);
                c.drawCircle(x + 5, y + 2, 3, mFill);
                if (label != null) mapLabel(c, label, x + 20, y + 8, col);
                break;
        }
        mFill.clearShadowLayer();
        mStroke.clearShadowLayer();
    }

    /** An arrow on the screen edge pointing toward an off-screen point. */
    private void edgeMarker(Canvas c, RectF a, float cx, float cy, float x, float y,
                            char kind, String label) {
        // Casts the ray from the screen centre toward the point and stops it at the screen inset
        // by 30. With hw = 360, hh = 400 and an offset of (900, 200), t = min(0.4, 2) = 0.4,
        // putting the arrow at (cx + 360, cy + 80).
        float dx = x - cx, dy = y - cy;
        float hw = a.width() / 2 - 30, hh = a.height() / 2 - 30;
        float sx = Math.abs(dx) > 0 ? hw / Math.abs(dx) : 1e9f;
        float sy = Math.abs(dy) > 0 ? hh / Math.abs(dy) : 1e9f;
        float t = Math.min(sx, sy), ex = cx + dx * t, ey = cy + dy * t;
        float len = (float) Math.hypot(dx, dy); dx /= len; dy /= len;
        int col = kind == 'o' ? theme.hot : kind == 'x' ? theme.accent : theme.danger;
        mFill.setShader(null); mFill.setColor(col); mPath.reset();
        mPath.moveTo(ex + dx * 16, ey + dy * 16);
        mPath.lineTo(ex - dx * 10 - dy * 12, ey - dy * 10 + dx * 12);
        mPath.lineTo(ex - dx * 10 + dy * 12, ey - dy * 10 - dx * 12);
        mPath.close(); c.drawPath(mPath, mFill);
        // The label sits 24 units back toward the centre from the arrow.
        if (label != null) mapLabel(c, label, ex - dx * 24, ey - dy * 24 + 7, col);
    }

    private void fittedText(Canvas c, String text, float x, float y, float w,
                            float size, int colour) {
        // Text size never goes below 28, matching lcdText's floor.
        mText.setTypeface(theme.font); mText.setTextSize(Math.max(28, size));
        String fit = text; float s = Math.max(28, size);
        // Shrink to fit (never below 28), then cut with an ellipsis.
        if (mText.measureText(fit) > w) { s = Math.max(28, s * w / mText.measureText(fit)); mText.setTextSize(s); }
        if (mText.measureText(fit) > w) {
            while (fit.length() > 0 && mText.measureText(fit + "…") > w) fit = fit.substring(0, fit.length() - 1);
            fit += "…";
        }
        lcdText(c, fit, x, y, s, colour);
    }

    private void reserveJimmy(float jx, float jy) {
        // Jimmy's marker is about 96 px across.
        mLabels.add(new RectF(jx - 48, jy - 48, jx + 48, jy + 48));
    }

    /** Draws a label at the first of seven nearby rows that stays inside
     * the label bounds and clear of reserved boxes; otherwise drops it. */
    private void mapLabel(Canvas c, String label, float x, float y,
                          int colour) {
        mText.setTypeface(theme.font); mText.setTextSize(28);
        float w = mText.measureText(label);
        if (w > mLabelBounds.width()) return; // never choose a clipped word
        // Pulls the label inside the horizontal bounds before trying rows.
        x = Math.max(mLabelBounds.left, Math.min(mLabelBounds.right - w, x));
        for (int attempt = 0; attempt < 7; attempt++) {
            // Tries vertical offsets 0, +34, -34, +68, -68, +102, -102 in turn.
            float yy = y + (attempt == 0 ? 0 : ((attempt + 1) / 2) * 34
                    * (attempt % 2 == 1 ? 1 : -1));
            RectF b = new RectF(x - 4, yy + mText.ascent() - 4,
                    x + w + 4, yy + mText.descent() + 4);
            if (b.top < mLabelBounds.top || b.bottom > mLabelBounds.bottom) continue;
            boolean clear = true;
            for (RectF used : mLabels) if (RectF.intersects(used, b)) { clear = false; break; }
            if (clear) {
                // Reserves the placed box so later labels avoid it.
                mLabels.add(b);
                lcdText(c, label, x, yy, 28, colour);
                return;
            }
        }
    }

    /** Jimmy's marker: an atom halo with an arrow for his heading. */
    private void jimmy(Canvas c, float x, float y) {
        mFill.setShader(null); mFill.setColor(alpha(theme.accent, 80));
        c.drawCircle(x, y, 36, mFill);
        mStroke.setShader(null); mStroke.setStrokeWidth(2);
        mStroke.setColor(alpha(theme.accent, 200));
        // Three 72x24 ovals rotated 60 degrees apart form the halo.
        mRect.set(x - 36, y - 12, x + 36, y + 12);
        c.save();
        for (int i = 0; i < 3; i++) { c.drawOval(mRect, mStroke); c.rotate(60, x, y); }
        c.restore();
        float s = 30;
        // The arrow tip sits 30 units along the heading; a zero heading collapses the arrow to a
        // point.
        mPath.reset(); mPath.moveTo(x + mHx * s, y + mHy * s);
        mPath.lineTo(x - mHx * s * .7f - mHy * s * .6f, y - mHy * s * .7f + mHx * s * .6f); mPath.lineTo(x - mHx * s * .35f, y - mHy * s * .35f);
        mPath.lineTo(x - mHx * s * .7f + mHy * s * .6f, y - mHy * s * .7f - mHx * s * .6f); mPath.close();
        mStroke.setColor(theme.white); mStroke.setStrokeWidth(2); c.drawPath(mPath, mStroke);
        mFill.setColor(theme.white); c.drawPath(mPath, mFill);
    }

    // --- cacheable physical surfaces ---

    /** Bakes the case background and the left-hand panel plates for the
     * current size and theme. */
    private void buildChrome(int w, int h, float us, float ox, float oy) {
        if (mChrome != null) mChrome.recycle();
        // Both bitmaps are full view size in device pixels. The case gradient spans the whole
        // view, letterbox bars included, while the pattern and plates are drawn in logical units.
        mChrome = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mChromeW = w;
        mChromeH = h;
        if (mCase != null) mCase.recycle();
        mCase = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas bg = new Canvas(mCase);
        // Earlier setColor calls with partial alpha would otherwise also fade the gradient.
        mFill.setAlpha(255);
        mFill.setShader(new LinearGradient(0, 0, w, h, theme.bg, theme.bg2, Shader.TileMode.CLAMP));
        bg.drawRect(0, 0, w, h, mFill);
        mFill.setShader(null);
        bg.save();
        bg.translate(ox, oy);
        bg.scale(us, us);
        // Faint background pattern: curves for the alien theme, stars otherwise.
        for (int i = 0; i < 9; i++) {
            if (theme.alien) {
                mPath.reset();
                mPath.moveTo(0, i * 125 + 80);
                mPath.cubicTo(500, i * 125 - 90, 600, i * 125 + 300, LW, i * 125 + 60);
                mStroke.setColor(alpha(theme.hot, 38));
                mStroke.setStrokeWidth(2);
                bg.drawPath(mPath, mStroke);
            } else {
                star(bg, 430, i * 120 + 90, 20, alpha(theme.white, 38));
            }
        }
        bg.restore();
        Canvas c = new Canvas(mChrome);
        c.save();
        c.translate(ox, oy);
        c.scale(us, us);
        for (RectF r : new RectF[] {R_HEAD, R_GAUGE, R_LEVEL, R_SHEET}) {
            plate(c, r);
        }
        // The atom and star decorations are baked into the plates, so they change only on a
        // rebake.
        atom(c, 61, 61, 27, theme.accent);
        star(c, 391, 363, 17, theme.hot);
        c.restore();
    }

    /** A raised metal plate with an inset panel. */
    private void plate(Canvas c, RectF r) {
        // Paint alpha is restored for the same reason as in buildChrome.
        mFill.setAlpha(255);
        mFill.setShadowLayer(theme.alien ? 10 : 8, 0, 0, theme.alien ? theme.hot : theme.bg2);
        mFill.setShader(new LinearGradient(r.left, r.top, r.left,
                r.bottom, theme.metal, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, theme.radius, theme.radius, mFill);
        mFill.clearShadowLayer();
        mRect.set(r.left + 5, r.top + 5, r.right - 5, r.bottom - 5);
        mFill.setShader(new LinearGradient(r.left, r.top, r.right,
                r.bottom, theme.panel, theme.panel2, Shader.TileMode.CLAMP));
        c.drawRoundRect(mRect, theme.radius - 3, theme.radius - 3, mFill);
        mFill.setShader(null);
        // Edge highlight; the alien theme adds a circuit line and a dot.
        mStroke.setColor(theme.alien ? theme.edge : theme.white);
        mStroke.setStrokeWidth(2);
        c.drawRoundRect(mRect, theme.radius - 3, theme.radius - 3, mStroke);
        if (theme.alien) {
            mStroke.setColor(theme.hot);
            c.drawLine(r.left + 32, r.bottom - 12, r.right - 64, r.bottom - 12, mStroke);
            mFill.setColor(theme.accent);
            c.drawCircle(r.right - 40, r.bottom - 12, 4, mFill);
        }
    }

    private void drawMapRecess(Canvas c) {
        // Reads R_MAP as it is while baking, so the recess matches the width the bitmap is keyed
        // on.
        RectF a = mapRect();
        // Metal bezel around the screen.
        mRect.set(a.left - 5, a.top - 5, a.right + 5, a.bottom + 5);
        mFill.setAlpha(255);
        mFill.setShader(new LinearGradient(a.left, a.top, a.right, a.bottom,
                theme.metal, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(mRect, theme.tvRadius, theme.tvRadius, mFill);
        // Screen glass.
        mFill.setShader(new RadialGradient(a.centerX(), a.centerY(),
                a.height(), theme.screen, theme.bg2, Shader.TileMode.CLAMP));
        c.drawRoundRect(a, theme.tvRadius - 5, theme.tvRadius - 5, mFill);
        mFill.setShader(null);
        mStroke.setColor(theme.accent); mStroke.setStrokeWidth(2);
        c.drawRoundRect(a, theme.tvRadius - 5, theme.tvRadius - 5, mStroke);
    }

    /** The screen area inside the map plate. */
    private RectF mapRect() {
        // Screen inset 22 at the sides, 71 at the top and 101 at the bottom. Collapsed it is (462,
        // 91)-(1198, 959), 736x868. A new rectangle is returned each call, so callers may keep or
        // change it.
        return new RectF(R_MAP.left + BEZEL, R_MAP.top + 71,
                R_MAP.right - BEZEL, R_MAP.bottom - 101);
    }

    private void dial(Canvas c, float x, float y, float r, float v) {
        // The needle and segments read v clamped to 0..1.
        v = Math.max(0, Math.min(1, v));
        mStroke.setShader(null);
        if (theme.alien) {
            // Alien theme: a ring of twenty segments.
            mRect.set(x - 69, y - 79, x + 69, y + 79);
            mStroke.setStrokeWidth(9);
            for (int i = 0; i < 20; i++) {
                mStroke.setColor(i < v * 20 ? theme.accent : theme.edge);
                mStroke.setShadowLayer(i < v * 20 ? theme.glow : 0,
                        0, 0, theme.accent);
                c.drawArc(mRect, 150 + i * 12, 8, false, mStroke);
            }
            mStroke.clearShadowLayer();
            return;
        }
        mFill.setAlpha(255);
        mFill.setShader(new LinearGradient(x, y - r, x, y + r, theme.metal, null, Shader.TileMode.CLAMP));
        c.drawCircle(x, y, r, mFill);
        mFill.setShader(null); mFill.setColor(theme.panel);
        c.drawCircle(x, y, r - 8, mFill);
        // Twenty-one ticks from 150 to 390 degrees. The first six are in the danger colour, the
        // next eight hot and the rest accent; every fifth is longer and thicker.
        for (int i = 0; i <= 20; i++) {
            double ang = Math.toRadians(150 + i * 12);
            mStroke.setStrokeWidth(i % 5 == 0 ? 5 : 2);
            mStroke.setColor(i < 6 ? theme.danger : i < 14 ? theme.hot : theme.accent);
            float outer = i % 5 == 0 ? 68 : 63;
            c.drawLine(x + (float) Math.cos(ang) * 57, y + (float) Math.sin(ang) * 57,
                    x + (float) Math.cos(ang) * outer, y + (float) Math.sin(ang) * outer, mStroke);
        }
        // Needle angle 150 + 240v. v = 0.5 gives 270 degrees, which points straight up in y-down
        // canvas space.
        double ang = Math.toRadians(150 + 240 * v);
        mStroke.setColor(theme.hot); mStroke.setStrokeWidth(5);
        c.drawLine(x - (float) Math.cos(ang) * 8, y - (float) Math.sin(ang) * 8,
                x + (float) Math.cos(ang) * 51, y + (float) Math.sin(ang) * 51, mStroke);
        mFill.setColor(theme.ink);
        c.drawCircle(x, y, 8, mFill);
    }

    private int energyColour(float f) {
        return f >= 70 ? theme.accent : f >= 30 ? theme.hot : theme.danger;
    }

    private void lcd(Canvas c, float x, float y, float w, float h) {
        mFill.setShader(null);
        mFill.setColor(theme.slot);
        mRect.set(x, y, x + w, y + h);
        c.drawRoundRect(mRect, theme.slotRadius, theme.slotRadius, mFill);
    }

    /** The rounded screen-coloured box with an edge stroke used for buttons
     * and overlays. */
    private void screenBox(Canvas c, float x, float y, float w, float h) {
        mFill.setShader(null);
        mFill.setColor(theme.screen);
        mRect.set(x, y, x + w, y + h);
        c.drawRoundRect(mRect, theme.pill, theme.pill, mFill);
        mStroke.setColor(theme.edge);
        mStroke.setStrokeWidth(2);
        c.drawRoundRect(mRect, theme.pill, theme.pill, mStroke);
    }

    private void led(Canvas c, float x, float y, float r, int state, int col) {
        mFill.setShader(null);
        // State 2 is lit with a glow, 1 is muted, and anything else is off.
        mFill.setColor(state == 2 ? col : state == 1 ? theme.muted : theme.off);
        mFill.setShadowLayer(state == 2 ? theme.glow : 0, 0, 0, col);
        c.drawCircle(x, y, r, mFill);
        mFill.clearShadowLayer();
    }

    private void button(Canvas c, float x, float y, float r, int state) {
        mFill.setShader(null);
        mFill.setColor(theme.iconWell);
        mRect.set(x - r, y - r, x + r, y + r);
        c.drawRoundRect(mRect, theme.pill, theme.pill, mFill);
    }

    /**
     * Replaces the alpha byte, e.g. alpha(0xFF112233, 80) gives 0x50112233.
     */
    private static int alpha(int c, int a) { return (c & 0x00ffffff) | (a << 24); }

    private void drawIcon(Canvas c, Bitmap b, float x, float y, float size) {
        // Fits the longer side to size and keeps the aspect ratio: a 32x16 icon at size 48 draws
        // 48x24, centred on (x, y).
        float s = size / Math.max(b.getWidth(), b.getHeight());
        float w = b.getWidth() * s, h = b.getHeight() * s;
        mRect.set(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
        c.drawBitmap(b, null, mRect, mBmp);
    }

    private void lcdText(Canvas c, String s, float x, float y, float size, int col) {
        mText.setTypeface(theme.font);
        mText.setTextAlign(Paint.Align.LEFT);
        // Sizes below 28 are raised to 28, so requests such as 18 or 20 draw at 28.
        mText.setTextSize(Math.max(28, size));
        mText.setColor(col);
        c.drawText(s, x, y, mText);
    }

    private void engraved(Canvas c, String s, float x, float y, float size, boolean center) {
        engraved(c, s, x, y, size, center, false);
    }

    /**
     * Same size floor as lcdText; alignment goes back to LEFT for the next caller.
     */
    private void engraved(Canvas c, String s, float x, float y, float size, boolean center, boolean right) {
        mText.setTypeface(theme.font);
        mText.setTextAlign(right ? Paint.Align.RIGHT : center ? Paint.Align.CENTER : Paint.Align.LEFT);
        mText.setTextSize(Math.max(28, size));
        mText.setColor(theme.ink);
        c.drawText(s, x, y, mText);
        mText.setTextAlign(Paint.Align.LEFT);
    }

    private void atom(Canvas c, float x, float y, float r, int col) {
        mStroke.setShader(null);
        mStroke.setStrokeWidth(2); mStroke.setColor(col);
        mStroke.setShadowLayer(theme.glow, 0, 0, col);
        mRect.set(x - r, y - r * .38f, x + r, y + r * .38f); c.save();
        // Three orbits, 60 degrees apart.
        for (int i = 0; i < 3; i++) { c.drawOval(mRect, mStroke); c.rotate(60, x, y); }
        c.restore(); mFill.setShader(null); mFill.setColor(col); c.drawCircle(x, y, r * .16f, mFill);
        mStroke.clearShadowLayer();
    }

    private void star(Canvas c, float x, float y, float r, int col) {
        mFill.setShader(null); mFill.setColor(col);
        mPath.reset();
        // Eight vertices alternate between r and 0.24r, starting at the top, which gives a
        // four-pointed star.
        for (int i = 0; i < 8; i++) {
            double ang = -Math.PI / 2 + i * Math.PI / 4;
            float rr = i % 2 == 0 ? r : r * .24f;
            float px = x + (float) Math.cos(ang) * rr, py = y + (float) Math.sin(ang) * rr;
            if (i == 0) mPath.moveTo(px, py); else mPath.lineTo(px, py);
        }
        mPath.close(); c.drawPath(mPath, mFill);
    }

    private void flag(Canvas c, float x, float y, float r, int col) {
        mStroke.setShader(null); mStroke.setStrokeWidth(2); mStroke.setColor(col);
        // A pole from y - r to y + r at x - r/2, with a triangular pennant reaching to x + r.
        c.drawLine(x - r * .5f, y + r, x - r * .5f, y - r, mStroke);
        mFill.setShader(null); mFill.setColor(col); mPath.reset();
        mPath.moveTo(x - r * .5f, y - r);
        mPath.lineTo(x + r, y - r * .5f); mPath.lineTo(x - r * .5f, y); mPath.close();
        c.drawPath(mPath, mFill);
    }

    private static String modeName(int m) {
        // Game mode codes 0 to 6 map to labels; any other code shows no label.
        switch (m) {
            case 0: return "START";
            case 1: return "LOADING";
            case 2: return "SAVING";
            case 3: return "CUT SCENE";
            case 4: return "MENU";
            case 5: return "PLAYING";
            case 6: return "PAUSED";
            default: return "";
        }
    }
}

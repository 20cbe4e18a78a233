/*
 * Draws a launcher screen into an Android View, as either the top layout (header, menu list, info
 * panel) or the bottom layout (header, list, status panel, or a cover card on the main page). All
 * drawing happens in a fixed design space that is mapped into the view by one uniform scale plus
 * centring offsets. onDraw first copies a cached full-view chrome bitmap (background, steel
 * plates, LCD and CRT wells), rebuilt only when its inputs change, and then draws the live
 * LauncherModel content under the same transform. Animation works only through redraws: the model
 * listener and tick() just invalidate, and each frame reads SystemClock. itemAt and onHeader
 * invert the same transform and reuse the row-layout helpers, so touch targets match what was
 * drawn.
 */
package com.fensaza.negatron;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * The launcher front end. Draws the UI in a fixed design space (1920x1080 on top, 1240x1080 on the
 * bottom screen) and scales it to the view's bounds, preserving aspect.
 *
 * Touch is mapped back through the same transform so menu rows and the header stay hittable.
 */
final class LauncherView extends View {
    /**
     * Design widths and heights for each layout; scale(), offX() and offY() fit whichever applies
     * into the view.
     */
    private static final float TW = 1920f, TH = 1080f;   // top design space
    private static final float BW = 1240f, BH = 1080f;   // bottom design space
    /**
     * Inset from a plate's edge to the CRT inside it; plate() also derives its screw positions
     * from it (BEZEL - 9 = 13).
     */
    private static final float BEZEL = 22f;

    /**
     * Read by picture(); while false, every picture comes from the drawn(key) cache.
     */
    static final boolean GAME_PICTURES = false;

    // Menu list geometry (design px).
    private static final float ROW_W = 894f, ROW_H = 84f, ROW_X = 76f;
    /**
     * Without a warning the rows start here; the warning LCD (ROWS_Y to ROWS_Y + 160 = 396) pushes
     * them down to ROW_Y, leaving a 30 px gap.
     */
    private static final float ROWS_Y = 236f;
    /**
     * Step minus ROW_H leaves an 18 px gap between pills, which itemAt treats as a miss.
     */
    private static final float ROW_STEP = 102f;
    private static final float ROW_Y = 426f;
    private static final float COVER_MARGIN = 20f;

    // Palette.
    private static final int STEEL_HI = Color.rgb(222, 226, 230);
    private static final int STEEL_LO = Color.rgb(128, 134, 142);
    private static final int ENGRAVE = Color.rgb(70, 74, 80);
    private static final int LCD_BG = Color.rgb(8, 22, 12);
    private static final int LED_ON = Color.rgb(96, 255, 110);
    private static final int LED_DIM = Color.rgb(28, 88, 36);
    private static final int CRT_BG = Color.rgb(4, 16, 8);
    private static final int PHOSPHOR = Color.rgb(110, 255, 140);
    private static final int AMBER = Color.rgb(255, 196, 70);

    /**
     * Top-layout panels in TW x TH units: the header spans the width, with the menu on the left
     * and the info CRT on the right.
     */
    private static final RectF T_HEAD = new RectF(36, 30, 1884, 160);
    private static final RectF T_MENU = new RectF(36, 190, 1010, 1050);
    private static final RectF T_INFO = new RectF(1040, 190, 1884, 1050);
    /**
     * Bottom-layout panels in BW x BH units; drawBottom and buildChrome derive their inner LCD and
     * CRT rects from these same rects, so both must change together.
     */
    private static final RectF B_HEAD = new RectF(20, 20, 1220, 124);   // bottom (panel)
    private static final RectF B_LIST = new RectF(20, 144, 1220, 744);
    private static final RectF B_PREV = new RectF(20, 764, 1220, 1060);
    private static final float COVER_BEZEL = 34f;

    // Crossfade duration when the top theme's picture changes.
    private static final float FADE_MS = 280f;

    /**
     * Crossfade state, written only by drawTop: the current key, the key fading out (null before
     * the first picture), and the uptime in ms when the fade began.
     */
    private long mFadeStart;
    private String mPicKey;
    private String mPrevKey;
    // Rendered pictures keyed by picture key.
    private final HashMap<String, Bitmap> mDrawn = new HashMap<>();

    private final LauncherModel mModel;
    private final boolean mBottom;

    /**
     * Paints shared by every primitive. Each primitive sets the shader and colour it needs because
     * earlier calls leave theirs behind, and text() resets the alignment to LEFT.
     */
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF mRect = new RectF();
    private final Typeface mBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    private final Typeface mMono = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

    /**
     * Chrome cache in view pixels, not design units, together with the inputs it was built from;
     * onDraw compares these to decide whether to rebuild.
     */
    private Bitmap mChrome;
    private int mChromeW, mChromeH;
    private boolean mCover;
    private Object mCoverArt;

    /**
     * Registers with the model so that any model change schedules a redraw.
     */
    LauncherView(Context c, LauncherModel model, boolean bottom) {
        super(c);
        mModel = model;
        mBottom = bottom;
        mStroke.setStyle(Paint.Style.STROKE);
        model.listen(new LauncherModel.Listener() {
            @Override
            public void changed() {
                invalidate();
            }
        });
    }

    /** Redraws so time-driven animations (LEDs, atom, picture fades) advance. */
    void tick() {
        // Nothing animates without a redraw, so the owner must call this periodically for the
        // LEDs, the atom and the fades to move.
        invalidate();
    }

    /** Fit the design space into this view's bounds, preserving aspect. */
    private float scale() {
        // Letterboxing example: a 1280x720 top view gives min(0.667, 0.667) = 0.667; an 800x600
        // bottom view gives min(0.645, 0.556) = 0.556, so the height limits it.
        return Math.min(getWidth() / (mBottom ? BW : TW), getHeight() / (mBottom ? BH : TH));
    }

    private float offX() {
        float s = scale();
        // Centres the scaled design horizontally; in the 800x600 bottom example, 1240 * 0.556 ≈
        // 689, so the offset is (800 - 689) / 2 ≈ 55.
        return (getWidth() - (mBottom ? BW : TW) * s) / 2f;
    }

    private float offY() {
        float s = scale();
        return (getHeight() - (mBottom ? BH : TH) * s) / 2f;
    }

    /** Index of the menu row under (px,py), or -1. View-relative; accounts for scrolling. */
    int itemAt(float px, float py) {
        // Only the top layout has tappable rows, so the bottom view always reports -1.
        LauncherModel.Page pg = mModel.page();
        if (pg == null || mBottom) return -1;
        float s = scale();
        // The scale is 0 before layout, and dividing by it would give infinities.
        if (s <= 0) return -1;
        float x = (px - offX()) / s, y = (py - offY()) / s;
        if (x < ROW_X || x > ROW_X + ROW_W) return -1;
        int vis = visibleRows(pg);
        int first = firstRow(pg, vis);
        float top0 = rowsTop(pg);
        // Example without a warning (top0 = 236): y = 400 gives floor(164 / 102) = 1, and the
        // offset 164 - 102 = 62 is within ROW_H, so it hits. y = 430 gives row 1 with offset 92 >
        // 84, so it lands in the gap.
        int row = (int) Math.floor((y - top0) / ROW_STEP);
        // The y < top0 test rejects taps above the list, where the floor would give a negative
        // row.
        if (y < top0 || row >= vis) return -1;
        if (y - top0 - row * ROW_STEP > ROW_H) return -1;
        int idx = first + row;
        // Lists shorter than the visible count leave empty slots that must not map to an item.
        return idx < pg.items.size() ? idx : -1;
    }

    /** True if (px,py) is on the top-theme header strip. Coordinates: view-relative. */
    boolean onHeader(float px, float py) {
        // Bounds are inclusive on all sides; the bottom view has no header hit area.
        float s = scale();
        if (s <= 0 || mBottom) return false;
        float x = (px - offX()) / s, y = (py - offY()) / s;
        return x >= T_HEAD.left && x <= T_HEAD.right && y >= T_HEAD.top && y <= T_HEAD.bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Before layout the size is 0, and Bitmap.createBitmap rejects zero dimensions, so nothing
        // is drawn.
        if (w <= 0 || h <= 0) return;
        float s = scale();

        LauncherModel.Page page = mModel.page();
        // Rebuild the cached chrome when the size, the cover mode or the art behind it changes
        // (compared by identity).
        boolean cover = mBottom && page != null && page.id.equals("main");
        // The tracked art is the cover bitmap in cover mode, the model background on the top view,
        // and nothing for the bottom view's other pages.
        Object art = cover ? coverBitmap() : (mBottom ? null : mModel.background);
        if (mChrome == null || mChromeW != w || mChromeH != h || cover != mCover || art != mCoverArt) {
            mCover = cover;
            mCoverArt = art;
            // buildChrome reads mCover, so the fields above must be updated before the call.
            buildChrome(w, h, s, offX(), offY());
        }
        // The chrome is already in view pixels, so it is drawn before the design transform is
        // applied.
        canvas.drawBitmap(mChrome, 0, 0, null);

        canvas.save();
        canvas.translate(offX(), offY());
        canvas.scale(s, s);
        if (page != null) {
            if (mBottom) drawBottom(canvas, page);
            else {
                drawTop(canvas, page);
            }
        }
        canvas.restore();
    }

    // -------------------------------------------------------------------------------------------
    // Shared geometry / scrolling
    // -------------------------------------------------------------------------------------------

    /** Y of the first menu row (a warning pushes the rows down). */
    private float rowsTop(LauncherModel.Page p) {
        // Both the drawing and itemAt use this, so drawn rows and hit rows stay aligned.
        return p.warning != null ? ROW_Y : ROWS_Y;
    }

    private int visibleRows(LauncherModel.Page p) {
        // Five rows with a warning end at 426 + 5 * 102 = 936, and seven without end at 236 + 7 *
        // 102 = 950; both stay above the footer at T_MENU.bottom - 26 = 1024.
        return p.warning != null ? 5 : 7;
    }

    /** First visible row, centring the selection when the list scrolls. */
    private static int firstRow(LauncherModel.Page p, int vis) {
        // Example: 12 items, 7 visible, sel = 9 gives first = 9 - 3 = 6, clamped to 12 - 7 = 5, so
        // rows 5..11 show. sel = 1 gives -2, clamped to 0. The selection stays centred except near
        // either end.
        int n = p.items.size();
        if (n <= vis) return 0;
        int first = p.sel - (vis - 1) / 2;
        return Math.max(0, Math.min(first, n - vis));
    }

    // -------------------------------------------------------------------------------------------
    // Top theme — header / menu list / info panel
    // -------------------------------------------------------------------------------------------

    private void drawTop(Canvas c, LauncherModel.Page p) {
        // Time is read once, so every LED and the fade in this frame use the same instant.
        long now = SystemClock.uptimeMillis();

        // Header: title, page, live LEDs.
        text(c, "JIMMY NEUTRON: BOY GENIUS", T_HEAD.left + 52, T_HEAD.top + 82, 44, LED_ON, Paint.Align.LEFT, true);
        text(c, p.title.toUpperCase(Locale.ROOT), T_HEAD.right - 150, T_HEAD.top + 82, 40, PHOSPHOR,
                Paint.Align.RIGHT, true);
        led(c, T_HEAD.right - 98, T_HEAD.centerY(), 11, 2, LED_ON);
        // The amber LED alternates between lit and standby every 500 ms; the LED beside it stays
        // lit.
        led(c, T_HEAD.right - 64, T_HEAD.centerY(), 11, (now / 500) % 2 == 0 ? 2 : 1, AMBER);

        if (p.warning != null) {
            lcd(c, ROW_X, ROWS_Y, ROW_W, 160);
            led(c, ROW_X + 40, ROWS_Y + 48, 12, (now / 400) % 2 == 0 ? 2 : 1, AMBER);
            String[] lines = LauncherView.wrap(p.warning, 44);
            for (int i = 0; i < lines.length && i < 4; i++) {
                text(c, lines[i], ROW_X + 76, ROWS_Y + 58 + i * 36, 30, AMBER, Paint.Align.LEFT, true);
            }
        }

        // Uses the same visible count and first row as itemAt.
        int vis = visibleRows(p), first = firstRow(p, vis);
        float y = rowsTop(p);
        for (int i = first; i < p.items.size() && i < first + vis; i++) {
            row(c, p.items.get(i), i == p.sel, y);
            y += ROW_STEP;
        }
        // Scroll dots appear just above the first row when earlier items are hidden, and just
        // below the last visible slot when later items are hidden.
        if (first > 0) arrow(c, ROW_X + ROW_W / 2f, rowsTop(p) - 14, true);
        if (first + vis < p.items.size()) arrow(c, ROW_X + ROW_W / 2f, rowsTop(p) + vis * ROW_STEP - 6, false);

        // A page without its own footer gets this default control hint.
        String footer = p.footer != null ? p.footer : "D-PAD / STICK  CHOOSE     A  SELECT     B  BACK";
        engraved(c, footer, T_MENU.centerX(), T_MENU.bottom - 26, 22, true, false);

        // Info panel: a CRT with the picture centred at the top and the selection's info below it.
        RectF crt = new RectF(T_INFO.left + BEZEL, T_INFO.top + BEZEL, T_INFO.right - BEZEL, T_INFO.bottom - BEZEL);
        // With a CRT 816 high (860 - 2 * BEZEL), picH ≈ 440.6; the picture, the divider and the
        // info text are all placed relative to it.
        float picH = crt.height() * 0.54f;
        String picKey = mModel.picKey();
        // A null key becomes "" so the equals test below works; drawn("") still renders a picture
        // for that key.
        if (picKey == null) picKey = "";
        // On a picture change crossfade from the previous one; the very first picture shows at once.
        if (!picKey.equals(mPicKey)) {
            mPrevKey = mPicKey;
            mPicKey = picKey;
            // For the very first picture the start is set FADE_MS in the past, so t is already 1
            // and no fade runs.
            mFadeStart = mPrevKey == null ? now - (long) FADE_MS : now;
        }
        // Fade progress clamped to 0..1; for example, 140 ms after a change t = 0.5.
        float t = Math.min(1f, Math.max(0f, (now - mFadeStart) / FADE_MS));

        // Fits a 4:3 box within both the CRT width minus 60 and the space above the divider:
        // min(800 - 60, (440.6 - 40) * 4/3 ≈ 534) gives 534x401, which ends about 431 below the
        // CRT top, before the divider at about 451.
        float pw = Math.min(crt.width() - 60, (picH - 40) * 4f / 3f);
        float ph = pw * 3f / 4f;
        RectF pic = new RectF(crt.centerX() - pw / 2, crt.top + 30,
                crt.centerX() + pw / 2, crt.top + 30 + ph);
        // The old picture is drawn opaque underneath while the new one fades in over it; once t
        // reaches 1, only the current picture is drawn.
        if (t < 1f && mPrevKey != null) picture(c, mPrevKey, pic, 1f);
        picture(c, mPicKey, pic, t);

        mStroke.setShader(null);
        mStroke.setStrokeWidth(2);
        mStroke.setColor(Color.argb(90, 110, 255, 140));
        c.drawLine(crt.left + 30, crt.top + picH + 10, crt.right - 30, crt.top + picH + 10, mStroke);

        // The selected item's details start 64 units below picH, inside the CRT with 36 units of
        // padding on each side.
        info(c, mModel.selected(), crt.left + 36, crt.top + picH + 64, crt.width() - 72, 30);
    }

    private void row(Canvas c, LauncherModel.Item it, boolean sel, float y) {
        // Hint rows are just engraved text, with no pill, LED or value, but they still take up a
        // row slot and an index.
        if (it.hint) {
            engraved(c, it.label, ROW_X + 30, y + 54, 30, false, true);
            return;
        }
        pill(c, ROW_X, y, ROW_W, ROW_H, sel);
        // LED state: lit when selected, standby when enabled, off when disabled.
        led(c, ROW_X + 46, y + ROW_H / 2f, 13, sel ? 2 : (it.enabled ? 1 : 0), LED_ON);
        String label = it.label.toUpperCase(Locale.ROOT);
        // Label width budget: 894 - 86 - 250 = 558 when a value box is present. A 20-character
        // label gives 558 / 13.6 ≈ 41, capped at 38; a 30-character label gives ≈ 27.4.
        float avail = ROW_W - 86 - (it.value != null ? 250 : 40);
        float size = Math.min(38, avail / (Math.max(1, label.length()) * 0.68f));
        // Smaller text moves its baseline up by 35% of the shrink to stay vertically centred; at
        // size 27.4 that is about 3.7.
        engraved(c, label, ROW_X + 86, y + 56 - (38 - size) * 0.35f, size, false, !it.enabled);

        if (it.value != null) {
            // The value LCD is 210 wide and sits 22 in from the pill's right end, at x = 76 + 894
            // - 232 = 738.
            float vx = ROW_X + ROW_W - 210 - 22, vw = 210;
            lcd(c, vx, y + 15, vw, ROW_H - 30);
            // A negative progress hides the bar and values above 1 are clamped; progress 0.5 fills
            // (210 - 12) * 0.5 = 99.
            if (it.progress >= 0) {
                mFill.setShader(null);
                mFill.setColor(Color.argb(110, 110, 255, 140));
                c.drawRect(vx + 6, y + 21, vx + 6 + (vw - 12) * Math.min(1f, it.progress),
                        y + ROW_H - 21, mFill);
            }
            text(c, it.value, vx + vw / 2, y + ROW_H - 29, 30, it.enabled ? LED_ON : LED_DIM, Paint.Align.CENTER, true);
        }
    }

    /** Draw the picture for `key` scaled into `r` at the given opacity. */
    private void picture(Canvas c, String key, RectF r, float alpha) {
        // Also skips the first frame of a fade, where alpha is 0.
        if (key == null || alpha <= 0f) return;
        Bitmap b;
        boolean game = LauncherView.GAME_PICTURES;
        if (game) {
            b = null;
        } else {
            b = drawn(key);
        }
        if (b == null) return;
        // Alpha is restored because drawCover and buildChrome draw with the same paint and expect
        // it opaque.
        mBmp.setAlpha(Math.round(255 * alpha));
        c.drawBitmap(b, null, r, mBmp);
        mBmp.setAlpha(255);
        // Scanlines only once the picture is fully faded in.
        if (game && alpha >= 1f) scanlines(c, r);
    }

    /** Picture for `key`, rendered once at 640x480 (4:3) and then reused. */
    private Bitmap drawn(String key) {
        // Entries are never removed, so each distinct key keeps its own 640 * 480 * 4 =
        // 1,228,800-byte bitmap for the life of the view.
        Bitmap b = mDrawn.get(key);
        if (b != null) return b;
        b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        LauncherArt.draw(new Canvas(b), key);
        mDrawn.put(key, b);
        return b;
    }

    // -------------------------------------------------------------------------------------------
    // Bottom theme — header / list / status panel, or the cover on the main page
    // -------------------------------------------------------------------------------------------

    private void drawBottom(Canvas c, LauncherModel.Page p) {
        long now = SystemClock.uptimeMillis();
        // Must match the main-page test in onDraw, which switches the chrome into cover mode.
        if (p.id.equals("main")) {
            drawCover(c, now);
            return;
        }

        // Header LCD: page title and chasing LEDs.
        text(c, p.title.toUpperCase(Locale.ROOT), B_HEAD.left + 48, B_HEAD.top + 68, 40, LED_ON, Paint.Align.LEFT, true);
        // Every 300 ms a single LED is lit, the one where (now/300 + i) % 4 == 0, so the lit LED
        // steps from right to left: i = 0, then 3, 2, 1.
        for (int i = 0; i < 4; i++)
            led(c, B_HEAD.right - 150 + i * 32, B_HEAD.centerY(), 9, (((now / 300) + i) % 4 == 0) ? 2 : 1, LED_ON);

        // Menu list on the CRT.
        RectF crt = new RectF(B_LIST.left + BEZEL, B_LIST.top + BEZEL, B_LIST.right - BEZEL, B_LIST.bottom - BEZEL);
        float step = 66, y0 = crt.top + 26;
        // The CRT is 600 - 44 = 556 high, so (556 - 40) / 66 = 7.8 truncates to 7 visible rows;
        // firstRow centres the selection the same way as on the top layout.
        int vis = (int) ((crt.height() - 40) / step), first = firstRow(p, vis);
        for (int i = first; i < p.items.size() && i < first + vis; i++) {
            LauncherModel.Item it = p.items.get(i);
            float y = y0 + (i - first) * step;
            boolean sel = i == p.sel;
            if (sel) {
                mFill.setShader(null);
                mFill.setColor(Color.argb(210, 110, 255, 140));
                mRect.set(crt.left + 24, y, crt.right - 24, y + step - 8);
                c.drawRoundRect(mRect, 8, 8, mFill);
            }
            // The selected row is dark text on a phosphor bar; disabled and hint rows use a dimmer
            // green.
            int col = sel ? CRT_BG : ((it.enabled && !it.hint) ? PHOSPHOR : Color.rgb(50, 120, 66));
            String lbl = (sel ? "> " : "  ") + it.label.toUpperCase(Locale.ROOT);
            text(c, lbl, crt.left + 40, y + step - 22, 36, col, Paint.Align.LEFT, true);
            if (it.value != null)
                text(c, it.value, crt.right - 44, y + step - 22, 36, col, Paint.Align.RIGHT, true);
        }
        // Text markers here take the place of the top layout's dot arrows.
        if (first > 0)
            text(c, "^ MORE", crt.right - 44, crt.top + 2 + 22, 22, PHOSPHOR, Paint.Align.RIGHT, true);
        if (first + vis < p.items.size())
            text(c, "v MORE", crt.right - 44, crt.bottom - 10, 22, PHOSPHOR, Paint.Align.RIGHT, true);

        // Status LCD: warning / selected item's help.
        RectF l = new RectF(B_PREV.left + 30, B_PREV.top + 30, B_PREV.right - 30, B_PREV.bottom - 30);
        float ty = l.top + 54;
        if (p.warning != null) {
            String[] lines = LauncherView.wrap(p.warning, 52);
            for (int i = 0; i < lines.length && i < 2; i++) {
                text(c, lines[i], l.left + 30, ty, 30, AMBER, Paint.Align.LEFT, true);
                ty += 38;
            }
            ty += 10;
        }
        info(c, mModel.selected(), l.left + 30, ty, l.width() - 60, 32);
    }

    /** Cover art when available, otherwise an animated atom. */
    private void drawCover(Canvas c, long now) {
        // Draws only the art or the atom; the frame around it is already in the chrome.
        Bitmap b = coverBitmap();
        if (b == null) {
            // Without art, an animated atom fills the centre of the CRT that buildChrome drew for
            // this case.
            atom(c, BW / 2f, BH / 2f, 300, now);
            return;
        }
        // Uses the same rectangle as buildChrome, so the bitmap sits exactly inside its frame.
        coverRect(b, mRect);
        c.drawBitmap(b, null, mRect, mBmp);
    }

    private Bitmap coverBitmap() {
        // Box art takes priority over the general art; a value that is not a Bitmap counts as
        // absent.
        return mModel.boxArt instanceof Bitmap ? (Bitmap) mModel.boxArt
                : mModel.art instanceof Bitmap ? (Bitmap) mModel.art : null;
    }

    /**
     * Fits the bitmap inside a 54-unit margin while keeping its aspect. Example: a 600x900 image
     * gives scale min(1132/600, 972/900) = 1.08, so it becomes 648x972 at left (1240 - 648) / 2 =
     * 296 and top 54. A null bitmap gets the whole margin rect.
     */
    private static void coverRect(Bitmap b, RectF out) {
        float margin = 54;
        if (b == null) {
            out.set(margin, margin, BW - margin, BH - margin);
            return;
        }
        float scale = Math.min((BW - margin * 2) / b.getWidth(),
                (BH - margin * 2) / b.getHeight());
        float w = b.getWidth() * scale, h = b.getHeight() * scale;
        out.set((BW - w) / 2f, (BH - h) / 2f, (BW + w) / 2f, (BH + h) / 2f);
    }

    private void info(Canvas c, LauncherModel.Item it, float x, float y, float w, float size) {
        // The list can have no selection, and then the panel stays empty.
        if (it == null) return;
        // Estimates the columns from about 0.62 em per monospace character, with a minimum of 10.
        // Top example: w = 728, size 30 gives 728 / 18.6 = 39 columns.
        int cols = Math.max(10, (int) (w / (size * 0.62f)));
        float step = size * 1.3f;
        // Detail lines are drawn unwrapped; the first is 1.25x larger and brighter, as a heading.
        if (it.detail != null) {
            for (int i = 0; i < it.detail.length; i++) {
                text(c, it.detail[i], x, y, i == 0 ? size * 1.25f : size,
                        i == 0 ? LED_ON : PHOSPHOR, Paint.Align.LEFT, true);
                y += step * 1.15f;
            }
        }
        // Help text is shown only when there are no detail lines.
        if (it.help != null && it.detail == null) {
            for (String line : LauncherView.wrap(it.help, cols)) {
                text(c, line, x, y, size, it.enabled ? PHOSPHOR : Color.rgb(60, 150, 80), Paint.Align.LEFT, true);
                y += step;
            }
        }
    }

    /**
     * Greedy word wrap: newlines start new paragraphs and spaces separate words. A word longer
     * than cols stays whole on its own line. Example with cols = 10: "ALPHA BETA GAMMA" gives
     * "ALPHA BETA" (5 + 1 + 4 = 10 fits), then "GAMMA".
     */
    static String[] wrap(String s, int cols) {
        ArrayList<String> out = new ArrayList<>();
        for (String paragraph : s.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > cols) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            // Every paragraph ends with a line, so an empty paragraph yields a blank line.
            out.add(line.toString());
        }
        return out.toArray(new String[0]);
    }

    // -------------------------------------------------------------------------------------------
    // Primitives
    // -------------------------------------------------------------------------------------------

    private void text(Canvas c, String s, float x, float y, float size, int color, Paint.Align align, boolean mono) {
        mText.setTypeface(mono ? mMono : mBold);
        mText.setTextAlign(align);
        mText.setTextSize(size);
        mText.setColor(color);
        c.drawText(s, x, y, mText);
        // The alignment is reset so that paint users which do not set it, such as canvas text in
        // other code paths, get LEFT.
        mText.setTextAlign(Paint.Align.LEFT);
    }

    private void engraved(Canvas c, String s, float x, float y, float size, boolean center, boolean dim) {
        Paint.Align align = center ? Paint.Align.CENTER : Paint.Align.LEFT;
        // A lighter copy 1.5 units lower acts as the highlight under the dark text, which gives
        // the stamped-into-metal look; dim lowers both alphas.
        text(c, s, x, y + 1.5f, size, Color.argb(dim ? 90 : 160, 255, 255, 255), align, false);
        text(c, s, x, y, size, dim ? Color.argb(110, 70, 74, 80) : ENGRAVE, align, false);
    }

    /** Pill button with edge highlight, shadow and selection glow. */
    private void pill(Canvas c, float x, float y, float w, float h, boolean selected) {
        // Corner radius h/2 rounds the ends fully. The layers go bottom-up: an 8-unit outer glow
        // when selected, a shadow shifted down 3, the gradient body, then the outline.
        mFill.setShader(null);
        if (selected) {
            mFill.setColor(Color.argb(70, 96, 255, 110));
            mRect.set(x - 8, y - 8, x + w + 8, y + h + 8);
            c.drawRoundRect(mRect, h / 2 + 8, h / 2 + 8, mFill);
        }
        mFill.setColor(Color.rgb(70, 74, 80));
        mRect.set(x, y + 3, x + w, y + h + 3);
        c.drawRoundRect(mRect, h / 2, h / 2, mFill);
        mFill.setShader(new LinearGradient(x, y, x, y + h,
                selected ? Color.rgb(236, 240, 238) : Color.rgb(206, 210, 215),
                selected ? Color.rgb(176, 186, 180) : Color.rgb(150, 155, 162),
                Shader.TileMode.CLAMP));
        mRect.set(x, y, x + w, y + h);
        c.drawRoundRect(mRect, h / 2, h / 2, mFill);
        // The gradient is cleared at once so later fills with mFill are not tinted by it.
        mFill.setShader(null);
        mStroke.setShader(null);
        mStroke.setStrokeWidth(selected ? 3 : 1.5f);
        mStroke.setColor(selected ? Color.argb(220, 96, 255, 110) : Color.argb(120, 255, 255, 255));
        c.drawRoundRect(mRect, h / 2, h / 2, mStroke);
    }

    /** Three-dot scroll indicator. */
    private void arrow(Canvas c, float cx, float y, boolean up) {
        mFill.setShader(null);
        mFill.setColor(ENGRAVE);
        float sign = up ? -1 : 1;
        // The middle dot is shifted 6 units toward the scroll direction, so the three dots form a
        // chevron.
        for (int i = 0; i < 3; i++)
            c.drawCircle(cx - 24 + i * 24, y + (i == 1 ? 6 * sign : 0), 5, mFill);
    }

    /** Status LCD with glass edge glare. */
    private void lcd(Canvas c, float x, float y, float w, float h) {
        // The layer order matters: a light rect shifted down-right, a dark rim shifted up-left,
        // then the face covering both, which leaves a thin glare edge bottom-right and a shadow
        // edge top-left.
        mFill.setShader(null);
        mFill.setColor(Color.argb(150, 255, 255, 255));
        mRect.set(x - 1, y - 1, x + w + 2, y + h + 2);
        c.drawRoundRect(mRect, 10, 10, mFill);
        mFill.setColor(Color.rgb(50, 54, 60));
        mRect.set(x - 2, y - 2, x + w, y + h);
        c.drawRoundRect(mRect, 10, 10, mFill);
        mFill.setColor(LCD_BG);
        mRect.set(x, y, x + w, y + h);
        c.drawRoundRect(mRect, 9, 9, mFill);
    }

    /** state 0=off, 1=standby (dim), 2=on (glow). */
    private void led(Canvas c, float x, float y, float r, int state, int on) {
        mFill.setShader(null);
        // Only the lit state gets a translucent halo, 2.1x the radius.
        if (state == 2) {
            mFill.setColor(Color.argb(70, Color.red(on), Color.green(on), Color.blue(on)));
            c.drawCircle(x, y, r * 2.1f, mFill);
        }
        mFill.setColor(Color.rgb(60, 64, 70));
        c.drawCircle(x, y, r + 2.5f, mFill);
        // Standby scales each channel to 30% with integer division; LED_ON (96, 255, 110) becomes
        // (28, 76, 33).
        mFill.setColor(state == 2 ? on
                : state == 1 ? Color.rgb(Color.red(on) * 3 / 10, Color.green(on) * 3 / 10, Color.blue(on) * 3 / 10)
                : STEEL_LO);
        c.drawCircle(x, y, r, mFill);
        // A specular dot offset up-left, brighter when lit.
        mFill.setColor(Color.argb(state == 2 ? 200 : 90, 255, 255, 255));
        c.drawCircle(x - r * 0.35f, y - r * 0.35f, r * 0.32f, mFill);
    }

    // -------------------------------------------------------------------------------------------
    // Static chrome
    // -------------------------------------------------------------------------------------------

    private void atom(Canvas c, float cx, float cy, float r, long now) {
        mStroke.setShader(null);
        mStroke.setStrokeWidth(5);
        mFill.setShader(null);
        // Three orbits rotated by 0, 60 and 120 degrees; save/restore keeps each rotation from
        // building on the previous one.
        for (int i = 0; i < 3; i++) {
            c.save();
            c.rotate(i * 60, cx, cy);
            mStroke.setColor(Color.argb(200, 110, 255, 140));
            mRect.set(cx - r, cy - r * 0.36f, cx + r, cy + r * 0.36f);
            c.drawOval(mRect, mStroke);
            // Electron angle in radians: one turn takes about 2π * 900 ≈ 5655 ms. The orbits are
            // offset by 2.1 rad, and the modulo keeps the value small.
            double a = (now / 900.0 + i * 2.1) % (Math.PI * 2);
            mFill.setColor(Color.argb(80, 110, 255, 140));
            // The point is placed on the same 1 : 0.36 ellipse as the orbit, so the electron stays
            // on its ring.
            c.drawCircle(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r * 0.36f, 18, mFill);
            mFill.setColor(Color.rgb(200, 255, 210));
            c.drawCircle(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r * 0.36f, 9, mFill);
            c.restore();
        }
        mFill.setShader(new RadialGradient(cx - 6, cy - 6, r * 0.2f,
                new int[]{Color.rgb(220, 255, 225), LED_ON}, null, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r * 0.15f, mFill);
        mFill.setShader(null);
    }

    /** CRT scanlines over a picture. */
    private void scanlines(Canvas c, RectF r) {
        mStroke.setShader(null);
        mStroke.setStrokeWidth(1);
        mStroke.setColor(Color.argb(46, 0, 0, 0));
        // One faint dark line every 4 units over the picture rect.
        for (float y = r.top; y < r.bottom; y += 4)
            c.drawLine(r.left, y, r.right, y, mStroke);
    }

    /** Rebuild the cached chrome bitmap at the view's size. */
    private void buildChrome(int w, int h, float s, float ox, float oy) {
        // The old chrome is released before allocating one at the new size.
        if (mChrome != null) mChrome.recycle();
        mChrome = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mChromeW = w;
        mChromeH = h;
        Canvas c = new Canvas(mChrome);

        // Full-screen background: the model's background image (top only), else brushed steel.
        Bitmap bg = mBottom ? null : mModel.background instanceof Bitmap ? (Bitmap) mModel.background : null;
        if (bg != null) {
            // Scaled to cover the view, cropping the overflow: a 1920x1080 image in a 1280x800
            // view uses max(0.667, 0.741) = 0.741, giving 1422x800 centred at x = -71.
            float sc = Math.max(w / (float) bg.getWidth(), h / (float) bg.getHeight());
            float bw = bg.getWidth() * sc, bh = bg.getHeight() * sc;
            c.drawBitmap(bg, null, new RectF((w - bw) / 2, (h - bh) / 2,
                    (w + bw) / 2, (h + bh) / 2), mBmp);
            // Dim for readability.
            mFill.setShader(null);
            mFill.setColor(Color.argb(110, 0, 0, 0));
            c.drawRect(0, 0, w, h, mFill);
        } else {
            brushed(c, 0, 0, w, h, Color.rgb(150, 156, 163), Color.rgb(112, 118, 126));
        }

        // Plates and wells are drawn in design units with the same transform onDraw uses for the
        // content.
        c.save();
        c.translate(ox, oy);
        c.scale(s, s);

        if (mBottom && mCover) {
            mFill.setShader(null);
            mFill.setColor(Color.argb(110, 10, 12, 16));
            // Drawn far beyond the design rect so the letterbox margins are darkened too.
            c.drawRect(-4000, -4000, BW + 4000, BH + 4000, mFill);
            Bitmap b = coverBitmap();
            RectF card = new RectF();
            coverRect(b, card);
            plate(c, new RectF(card.left - COVER_BEZEL, card.top - COVER_BEZEL,
                    card.right + COVER_BEZEL, card.bottom + COVER_BEZEL));
            if (b == null) {
                // With no art, an empty CRT fills the card and drawCover animates the atom over
                // it.
                crt(c, card);
            } else {
                // A light edge shifted down-right and a dark rect shifted up-left; the art drawn
                // later covers the centre, leaving thin framing lines.
                mFill.setColor(Color.argb(150, 255, 255, 255));
                c.drawRect(card.left - 3, card.top - 3, card.right + 4, card.bottom + 4, mFill);
                mFill.setColor(Color.rgb(40, 44, 50));
                c.drawRect(card.left - 4, card.top - 4, card.right + 1, card.bottom + 1, mFill);
            }
        } else if (mBottom) {
            plate(c, B_HEAD);
            plate(c, B_LIST);
            plate(c, B_PREV);
            lcd(c, B_HEAD.left + 18, B_HEAD.top + 16, B_HEAD.width() - 36, B_HEAD.height() - 32);
            // These insets must match the rects drawBottom uses for its CRT list and status LCD.
            crt(c, new RectF(B_LIST.left + BEZEL, B_LIST.top + BEZEL, B_LIST.right - BEZEL, B_LIST.bottom - BEZEL));
            lcd(c, B_PREV.left + 30, B_PREV.top + 30, B_PREV.width() - 60, B_PREV.height() - 60);
        } else {
            plate(c, T_HEAD);
            plate(c, T_MENU);
            plate(c, T_INFO);
            // The header LCD here and the CRT below are where drawTop places the title, the LEDs
            // and the picture.
            lcd(c, T_HEAD.left + 22, T_HEAD.top + 20, T_HEAD.width() - 44, T_HEAD.height() - 40);
            crt(c, new RectF(T_INFO.left + BEZEL, T_INFO.top + BEZEL, T_INFO.right - BEZEL, T_INFO.bottom - BEZEL));
        }
        c.restore();
    }

    /** CRT screen: dark bezel, phosphor glow and a lit lower lip. */
    private void crt(Canvas c, RectF crt) {
        // Uses its own Paint, so the shared paints' state is left untouched.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(40, 44, 48));
        RectF o = new RectF(crt.left - 6, crt.top - 6, crt.right + 6, crt.bottom + 6);
        c.drawRoundRect(o, 26, 26, p);
        p.setShader(new RadialGradient(crt.centerX(), crt.centerY(), Math.max(crt.width(), crt.height()) * 0.7f,
                new int[]{Color.rgb(10, 34, 16), CRT_BG}, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(crt, 20, 20, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3);
        p.setColor(Color.argb(120, 255, 255, 255));
        // A light line just below the outer rim forms the lit lower lip.
        c.drawLine(o.left + 20, o.bottom + 1, o.right - 20, o.bottom + 1, p);
    }

    private void brushed(Canvas c, float l, float t, float r, float b, int top, int bottom) {
        Paint p = new Paint();
        p.setShader(new LinearGradient(l, t, l + (r - l) * 0.3f, b, top, bottom, Shader.TileMode.CLAMP));
        c.drawRect(l, t, r, b, p);
        p.setShader(null);
        p.setStrokeWidth(1);
        // The fixed seed draws the same streaks on every rebuild, so the background does not
        // shimmer when the chrome is rebuilt.
        Random rnd = new Random(1234);
        for (float y = t; y < b; y += 1.5f) {
            // One streak every 1.5 units, white or black at alpha 0..25, starting in the left 30%
            // of the width and running 40..100% of it.
            int a = rnd.nextInt(26);
            int v = rnd.nextBoolean() ? 255 : 0;
            p.setColor(Color.argb(a, v, v, v));
            float x0 = l + rnd.nextFloat() * (r - l) * 0.3f;
            float x1 = x0 + (r - l) * (0.4f + rnd.nextFloat() * 0.6f);
            c.drawLine(x0, y, x1, y, p);
        }
    }

    /** Brushed-steel plate with a bevelled edge and corner screws. */
    private void plate(Canvas c, RectF r) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Drop shadow.
        p.setColor(Color.argb(90, 0, 0, 0));
        RectF s = new RectF(r.left + 3, r.top + 5, r.right + 3, r.bottom + 5);
        c.drawRoundRect(s, 22, 22, p);

        p.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom,
                STEEL_HI, STEEL_LO, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, 22, 22, p);
        p.setShader(null);
        p.setStrokeWidth(1);
        // The seed comes from the plate's position, so each plate has different streaks that stay
        // the same across rebuilds.
        Random rnd = new Random((long) (r.left * 31 + r.top));
        for (float y = r.top + 8; y < r.bottom - 8; y += 1.5f) {
            int a = rnd.nextInt(30);
            p.setColor(rnd.nextBoolean() ? Color.argb(a, 255, 255, 255) : Color.argb(a, 60, 60, 60));
            float x0 = r.left + 10 + rnd.nextFloat() * r.width() * 0.25f;
            // Streaks are clamped to 10 units inside the right edge so they stay on the plate.
            float x1 = Math.min(r.right - 10, x0 + r.width() * (0.3f + rnd.nextFloat() * 0.7f));
            c.drawLine(x0, y, x1, y, p);
        }
        // Engraved bezel: a double lip catching light top/left, shaded bottom/right.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3);
        p.setColor(Color.argb(170, 255, 255, 255));
        s.set(r.left + 1.5f, r.top + 1.5f, r.right - 1.5f, r.bottom - 1.5f);
        c.drawRoundRect(s, 21, 21, p);
        p.setColor(Color.argb(140, 40, 44, 50));
        p.setStrokeWidth(2);
        s.set(r.left + 3, r.top + 4, r.right - 0.5f, r.bottom - 0.5f);
        c.drawRoundRect(s, 21, 21, p);
        p.setStyle(Paint.Style.FILL);

        // Screw centres sit 13 units in from each corner.
        float m = BEZEL - 9;
        screw(c, r.left + m, r.top + m, p);
        screw(c, r.right - m, r.top + m, p);
        screw(c, r.left + m, r.bottom - m, p);
        screw(c, r.right - m, r.bottom - m, p);
    }

    private void screw(Canvas c, float x, float y, Paint p) {
        // A domed head from a radial gradient, a diagonal slot line and a thin dark outline; the
        // paint's style is restored to FILL afterwards for the caller.
        p.setShader(new RadialGradient(x - 2, y - 2, 7,
                new int[]{Color.rgb(245, 247, 250), Color.rgb(120, 126, 134)}, null, Shader.TileMode.CLAMP));
        c.drawCircle(x, y, 6, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.6f);
        p.setColor(Color.rgb(70, 74, 80));
        c.drawLine(x - 4, y + 2.5f, x + 4, y - 2.5f, p);
        p.setStrokeWidth(1);
        p.setColor(Color.argb(120, 0, 0, 0));
        c.drawCircle(x, y, 6, p);
        p.setStyle(Paint.Style.FILL);
    }
}

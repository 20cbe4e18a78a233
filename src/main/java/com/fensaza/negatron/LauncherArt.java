package com.fensaza.negatron;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Pen-line glyphs for the launcher's menu entries: a bright core stroke over a wide soft
 * glow, fills as a faint tint. No text. Each glyph is laid out on a 640×480 canvas centred
 * at (320,240).
 */
final class LauncherArt {
    private LauncherArt() {}

    /**
     * GLOW and FILL share one colour. The glow differs only by its 16 px stroke width.
     */
    private static final int GLOW = Color.argb(60, 110, 255, 140);
    private static final int LINE = Color.rgb(120, 255, 150);
    private static final int FILL = Color.argb(60, 110, 255, 140);

    static void draw(Canvas c, String action) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // null or any unlisted action falls through to the atom.
        if ("continue".equals(action)) play(c, p);
        else if ("load".equals(action)) floppy(c, p, 320, 240, 1.15f, true);
        else if ("saves".equals(action)) { floppy(c, p, 225, 250, 0.8f, false); pda(c, p, 440, 240); }
        else if ("settings".equals(action)) { gear(c, p, 255, 255, 110, 12); gear(c, p, 425, 175, 62, 8); gauge(c, p, 450, 345); }
        else if ("test".equals(action)) flask(c, p);
        else if ("quit".equals(action)) rocket(c, p);
        else if ("assets".equals(action)) magnifier(c, p);
        else atom(c, p); // anything else: the orbital-atom mark
    }

    // ---- pen-line primitives ----

    private static void glow(Paint p, boolean wide) {
        // The shader is cleared every time so a shader left on the shared Paint can't tint later
        // strokes.
        p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(wide ? 16 : 5); p.setColor(wide ? GLOW : LINE);
    }
    private static void fill(Paint p) { p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(FILL); }

    private static void circle(Canvas c, Paint p, float x, float y, float r) {
        // Pass 0 draws the wide glow, then pass 1 draws the bright core on top. Swapping them
        // would bury the line under the glow.
        for (int k = 0; k < 2; k++) { glow(p, k == 0); c.drawCircle(x, y, r, p); }
    }
    private static void line(Canvas c, Paint p, float x1, float y1, float x2, float y2) {
        for (int k = 0; k < 2; k++) { glow(p, k == 0); c.drawLine(x1, y1, x2, y2, p); }
    }
    private static void rect(Canvas c, Paint p, float l, float t, float r, float b, float rad, boolean tint) {
        RectF rr = new RectF(l, t, r, b);
        // The tint goes down before the strokes so the outline sits above it.
        if (tint) { fill(p); c.drawRoundRect(rr, rad, rad, p); }
        for (int k = 0; k < 2; k++) { glow(p, k == 0); c.drawRoundRect(rr, rad, rad, p); }
    }
    private static void path(Canvas c, Paint p, Path pa, boolean tint) {
        if (tint) { fill(p); c.drawPath(pa, p); }
        for (int k = 0; k < 2; k++) { glow(p, k == 0); c.drawPath(pa, p); }
    }
    private static void dot(Canvas c, Paint p, float x, float y, float r) {
        // a bright core: tint ring + solid pupil
        fill(p); p.setColor(Color.argb(90, 110, 255, 140)); c.drawCircle(x, y, r * 2, p);
        p.setColor(Color.rgb(210, 255, 220)); c.drawCircle(x, y, r, p);
    }

    // ---- designs ----

    /** Three electron orbits and a core. */
    private static void atom(Canvas c, Paint p) {
        float x = 320, y = 240, r = 190;
        for (int i = 0; i < 3; i++) {
            // Each orbit is rotated by 0°, 60° and 120° about the centre. save/restore stops the
            // rotations from stacking.
            c.save(); c.rotate(i * 60, x, y);
            RectF o = new RectF(x - r, y - r * 0.36f, x + r, y + r * 0.36f);
            for (int k = 0; k < 2; k++) { glow(p, k == 0); c.drawOval(o, p); }
            double a = i * 2.1 + 1.1;
            // This uses the same semi-axes as the oval (r and 0.36r), so the electron lands
            // exactly on its orbit. The angles are 1.1, 3.2 and 5.3 rad.
            dot(c, p, x + (float) Math.cos(a) * r, y + (float) Math.sin(a) * r * 0.36f, 10);
            c.restore();
        }
        dot(c, p, x, y, 26);
    }

    /** Continue: a loop with a play triangle. */
    private static void play(Canvas c, Paint p) {
        float x = 320, y = 240, r = 175;
        circle(c, p, x, y, r); // the loop
        for (int i = 0; i < 24; i++) { // loop ticks
            double a = Math.toRadians(i * 15);
            // There are 24 ticks 15° apart. Every sixth one (0°, 90°, 180°, 270°) reaches 44 px
            // past the loop instead of 30.
            float r0 = r + 18, r1 = r + (i % 6 == 0 ? 44 : 30);
            line(c, p, x + (float) Math.cos(a) * r0, y + (float) Math.sin(a) * r0,
                    x + (float) Math.cos(a) * r1, y + (float) Math.sin(a) * r1);
        }
        Path t = new Path(); t.moveTo(x - 55, y - 85); t.lineTo(x + 95, y); t.lineTo(x - 55, y + 85); t.close();
        path(c, p, t, true);
    }

    /** Load: a floppy disk; {@code open} draws the upward arrow (Load) versus none (Saves). */
    private static void floppy(Canvas c, Paint p, float x, float y, float s, boolean open) {
        // w is the half-width. At s = 1.15 the disk is 345 px square, with a 30·s chamfer at the
        // top right.
        float w = 150 * s;
        Path body = new Path(); // chamfered square
        body.moveTo(x - w, y - w); body.lineTo(x + w - 30 * s, y - w); body.lineTo(x + w, y - w + 30 * s);
        body.lineTo(x + w, y + w); body.lineTo(x - w, y + w); body.close();
        path(c, p, body, true);
        // metal shutter
        rect(c, p, x - w * 0.55f, y - w, x + w * 0.45f, y - w * 0.38f, 6, false);
        rect(c, p, x + w * 0.12f, y - w * 0.9f, x + w * 0.3f, y - w * 0.5f, 3, false);
        // paper label
        rect(c, p, x - w * 0.7f, y + w * 0.05f, x + w * 0.7f, y + w * 0.88f, 10, false);
        for (int i = 0; i < 3; i++)
            line(c, p, x - w * 0.5f, y + w * (0.3f + i * 0.2f), x + w * 0.5f, y + w * (0.3f + i * 0.2f));
        if (open) {
            // The arrow sits 70 px right of the disk. For Load, ax = 320 + 172.5 + 70 = 562.5.
            float ax = x + w + 70, yTop = y - 70, yBot = y + 70;
            line(c, p, ax, yBot, ax, yTop); // shaft
            line(c, p, ax, yTop, ax - 32, yTop + 36); line(c, p, ax, yTop, ax + 32, yTop + 36); // head
        }
    }

    /** Saves: an oblong PDA — a screen with bars and three memory keys. */
    private static void pda(Canvas c, Paint p, float x, float y) {
        rect(c, p, x - 85, y - 150, x + 85, y + 150, 26, true); // body
        rect(c, p, x - 60, y - 115, x + 60, y + 25, 8, false);  // screen
        for (int i = 0; i < 4; i++)
            line(c, p, x - 42, y - 85 + i * 28, x + (i % 2 == 0 ? 40 : 15), y - 85 + i * 28); // bars
        for (int i = 0; i < 3; i++) circle(c, p, x - 45 + i * 45, y + 80, 15); // memory keys
        line(c, p, x + 55, y - 150, x + 70, y - 205); dot(c, p, x + 70, y - 210, 7); // antenna
    }

    /** A gear: notched ring with a hub. */
    private static void gear(Canvas c, Paint p, float x, float y, float r, int teeth) {
        for (int i = 0; i < teeth; i++) { // notches
            c.save(); c.rotate(i * 360f / teeth, x, y);
            // Each notch overlaps the ring by 4 px so no seam shows. It reaches 0.28·r beyond the
            // ring.
            rect(c, p, x - r * 0.16f, y - r - r * 0.28f, x + r * 0.16f, y - r + 4, 4, true);
            c.restore();
        }
        circle(c, p, x, y, r);         // ring
        circle(c, p, x, y, r * 0.32f); // hub
        dot(c, p, x, y, 6);            // axis
    }

    /** Quit: a rocket ship on a diagonal, with a flame plume. */
    private static void rocket(Canvas c, Paint p) {
        // With y pointing down, a positive angle turns clockwise, tilting the upright body to the
        // right.
        c.save(); c.rotate(35, 320, 240); // climb toward the northeast
        float x = 320;
        Path body = new Path(); // pointed body
        body.moveTo(x, 40); body.lineTo(x + 70, 150); body.lineTo(x + 70, 330);
        body.lineTo(x - 70, 330); body.lineTo(x - 70, 150); body.close();
        path(c, p, body, true);
        Path finL = new Path(); finL.moveTo(x - 70, 250); finL.lineTo(x - 135, 360); finL.lineTo(x - 70, 330);
        path(c, p, finL, false);
        Path finR = new Path(); finR.moveTo(x + 70, 250); finR.lineTo(x + 135, 360); finR.lineTo(x + 70, 330);
        path(c, p, finR, false);
        circle(c, p, x, 190, 34);          // porthole
        dot(c, p, x, 190, 8);
        line(c, p, x - 70, 150, x + 70, 150); // body band
        for (int i = -1; i <= 1; i++)      // flame plume
            line(c, p, x + i * 35, 345, x + i * 50, 420 - Math.abs(i) * 25);
        c.restore();
    }

    /** Assets: a wireframe cube with a magnifying glass over its upper right. */
    private static void magnifier(Canvas c, Paint p) {
        // This scales by 1.3 about the canvas centre while mapping (330,240) to (320,240). Each
        // point x ends at 320 + 1.3·(x − 330).
        c.save(); c.translate(320, 240); c.scale(1.3f, 1.3f); c.translate(-330, -240);
        float x = 255, y = 265, s = 105, dx = 70, dy = -60;
        // the cube: front face corners, back face offset by (dx, dy)
        float[][] f = {{x - s, y - s}, {x + s, y - s}, {x + s, y + s}, {x - s, y + s}};
        for (int i = 0; i < 4; i++) {
            float[] a = f[i], b = f[(i + 1) % 4];
            line(c, p, a[0], a[1], b[0], b[1]); // front edge
            // The back face's bottom and left edges are hidden. The depth edge at corner 3 is
            // skipped because it ends at the hidden back corner.
            boolean hidden = i == 2 || i == 3;
            if (!hidden) line(c, p, a[0] + dx, a[1] + dy, b[0] + dx, b[1] + dy); // back edge
            if (i != 3) line(c, p, a[0], a[1], a[0] + dx, a[1] + dy);            // depth edge
        }
        // the hidden back corner's three edges, dashed
        float hx = f[3][0] + dx, hy = f[3][1] + dy;
        for (int k = 0; k < 3; k++) {
            float[] to = k == 0 ? f[3]
                    : k == 1 ? new float[]{f[2][0] + dx, f[2][1] + dy} : new float[]{f[0][0] + dx, f[0][1] + dy};
            float ex = to[0] - hx, ey = to[1] - hy;
            for (int d = 0; d < 6; d++)
                line(c, p, hx + d * ex / 6, hy + d * ey / 6, hx + (d + 0.45f) * ex / 6, hy + (d + 0.45f) * ey / 6);
        }
        for (float[] a : f) dot(c, p, a[0], a[1], 6);
        // the lens: tinted disc, its ring, a thick ring band and the handle
        float mx = 390, my = 205, r = 92;
        fill(p); c.drawCircle(mx, my, r, p);
        circle(c, p, mx, my, r);
        circle(c, p, mx, my, r + 14);
        // 0.7071 ≈ cos 45°, so the handle leaves the outer ring at its lower right.
        float hx0 = mx + (r + 14) * 0.7071f, hy0 = my + (r + 14) * 0.7071f;
        Path handle = new Path();
        handle.moveTo(hx0 - 14, hy0 + 8); handle.lineTo(hx0 + 8, hy0 - 14);
        handle.lineTo(hx0 + 118, hy0 + 96); handle.lineTo(hx0 + 96, hy0 + 118); handle.close();
        path(c, p, handle, true);

        // glint on the lens
        line(c, p, mx - 50, my - 30, mx - 22, my - 58);
        c.restore();
    }

    /** A gauge: a dial arc with 7 ticks and a needle. */
    private static void gauge(Canvas c, Paint p, float x, float y) {
        RectF dial = new RectF(x - 95, y - 95, x + 95, y + 95);
        // Angles run clockwise from +x with y down, so 200° to 340° is the upper arc. The ticks
        // fall every 140/6 ≈ 23.3°.
        for (int k = 0; k < 2; k++) { glow(p, k == 0); c.drawArc(dial, 200, 140, false, p); }
        for (int i = 0; i <= 6; i++) {
            double a = Math.toRadians(200 + i * 140 / 6.0);
            line(c, p, x + (float) Math.cos(a) * 95, y + (float) Math.sin(a) * 95,
                    x + (float) Math.cos(a) * 75, y + (float) Math.sin(a) * 75); // ticks
        }
        // With y pointing down, 300° points up and to the right.
        double na = Math.toRadians(300); // needle up-right
        line(c, p, x, y, x + (float) Math.cos(na) * 80, y + (float) Math.sin(na) * 80);
        dot(c, p, x, y, 8); // the pivot
    }

    /** Run Tests: a lab flask with a liquid line and rising bubbles. */
    private static void flask(Canvas c, Paint p) {
        float x = 320;
        Path f = new Path(); // neck + slanted walls + flat bottom
        f.moveTo(x - 38, 95); f.lineTo(x - 38, 210); f.lineTo(x - 150, 410);
        f.lineTo(x + 150, 410); f.lineTo(x + 38, 210); f.lineTo(x + 38, 95);
        // The outline is left untinted. Only the liquid below it gets a fill.
        path(c, p, f, false);
        line(c, p, x - 60, 95, x + 60, 95); // rim
        // the liquid: a filled trapezoid at the level line
        Path liquid = new Path();
        liquid.moveTo(x - 100, 320); liquid.lineTo(x + 100, 320); liquid.lineTo(x + 140, 400);
        liquid.lineTo(x - 140, 400); liquid.close();
        path(c, p, liquid, true);
        // bubbles rising — stroked circles
        float[][] bub = {{-30, 280, 14}, {20, 240, 10}, {-8, 190, 8}, {22, 140, 12}, {-18, 60, 9}, {40, 35, 6}};
        for (float[] b : bub) circle(c, p, x + b[0], b[1], b[2]);
    }
}

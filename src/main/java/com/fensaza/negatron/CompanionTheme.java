package com.fensaza.negatron;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.Locale;

/**
 * One set of colors, shapes and sizes for every surface the companion draws.
 * Two palettes: RETROVILLE and the alien YOKIAN.
 */
final class CompanionTheme {

    // ---- base ----
    final boolean alien;
    final int bg;           // background
    final int bg2;          // secondary background
    final int panel;        // card
    final int panel2;       // card border / divider
    final int ink;          // text
    final int muted;        // secondary text
    final int accent;       // active color
    final int hot;          // loud accent
    final int danger;       // gets-dark
    final int screen;       // map screen
    final int grid;         // map grid
    final int white;        // link bar / labels
    final int edge;         // link bar border
    final int[] metal;      // link control gradient
    final int slot;         // empty inventory slot
    final int off;          // icons and steps nobody opens

    // ---- materials ----
    final float radius;     // cards, buttons, link controls
    final float tvRadius;   // the map screen's plate
    final float pill;       // the link bar
    final float slotRadius; // inventory slot walls
    final float glow;       // shadowLayer radius (0 = flat)
    final int iconWell;     // item-icon backplates

    final float detailRadius;
    final float dialStroke;

    // ---- glyph weights and sizes ----
    final float stroke;
    final float heavy;
    final float small;
    final float body;
    final float title;
    final float number;

    // ---- the typeface ----
    final Typeface font;

    // Colors are given as hex strings without the leading '#'.
    private CompanionTheme(boolean alien, String[] h) {
        this.alien = alien;
        // h must hold at least 19 hex strings in the order used below. parseColor throws on a
        // malformed entry, and these run in static initializers.
        int[] c = new int[h.length];
        for (int i = 0; i < c.length; i++) c[i] = Color.parseColor("#" + h[i]);
        bg = c[0]; bg2 = c[1]; panel = c[2]; panel2 = c[3];
        ink = c[4]; muted = c[5]; accent = c[6]; hot = c[7]; danger = c[8];
        screen = c[9]; grid = c[10]; white = c[11]; edge = c[12];
        metal = new int[] {c[13], c[14], c[15], c[16]};
        slot = c[17]; off = c[18];

        // The icon well color is fixed per palette rather than taken from h.
        int[] well = alien ? new int[] {0x71, 0x56, 0x85} : new int[] {0xe6, 0xe2, 0xca};
        iconWell = Color.rgb(well[0], well[1], well[2]);

        // The alien palette is rounder throughout, e.g. radius 48 against 24.
        radius = alien ? 48f : 24f;
        tvRadius = alien ? 110f : 76f;
        pill = alien ? 60f : 40f;
        slotRadius = alien ? 28f : 12f;

        // 0 draws flat, with no shadow layer.
        glow = alien ? 12f : 0f;

        dialStroke = 9f;

        detailRadius = 2f;

        stroke = 2f;
        heavy = 5f;

        font = Typeface.create(alien ? "sans-serif" : "sans-serif-rounded", Typeface.BOLD);
        small = 28f; body = 30f; title = 34f;
        number = 40f;
    }

    // ---- the two palettes ----

    static final CompanionTheme RETROVILLE = new CompanionTheme(false, new String[] {
            "137c79", "094d52", "fff4d9", "e3d6b8", "234a4b", "637c75", "1fb5ad", "ff7a1a",
            "d94b35", "15383b", "295358", "fff9e9", "6c8583",
            // metal stop 1-4, slot, off
            "ffffff", "b0c1bf", "f8ffff", "768c8d", "d6d5bd", "7d8980"});

    /** Neon lime/violet over dark plum. */
    static final CompanionTheme YOKIAN = new CompanionTheme(true, new String[] {
            "1a0b2e", "09051b", "322047", "201230", "f4e8ff", "c4a7db", "76ff03", "e040fb",
            "ff698e", "100c24", "30203f", "faffec", "8651ad",
            // metal stop 1-4, slot, off
            "9b65c0", "38234e", "79459e", "211332", "221332", "735c8c"});

    // ---- dispatch ----

    /**
     * Picks the palette from the user's choice and, for any other choice, from the level
     * file the game is in.
     */
    static CompanionTheme resolve(String choice, String gameFile) {
        // Exact, case-sensitive matches only. Anything else, such as "auto", falls through to the
        // level file.
        if ("retroville".equals(choice)) return RETROVILLE;
        if ("yokian".equals(choice)) return YOKIAN;

        // gameFile must be non-null. Backslashes are normalized, so "C:\\x\\LEVEL5A.GAM" becomes
        // "level5a" and resolves to YOKIAN.
        String file = gameFile.replace('\\', '/');
        file = file.substring(file.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        // Only ".gam" is stripped. A name with any other extension matches no case and gets
        // RETROVILLE.
        if (file.endsWith(".gam")) file = file.substring(0, file.length() - 4);
        switch (file) {
            case "level1d":
            case "level5":
            case "level5a":
            case "level5b":
            case "level6":
            case "level6a":
            case "level7":
                return YOKIAN;
            default:
                // Every other level uses Retroville.
                return RETROVILLE;
        }
    }
}

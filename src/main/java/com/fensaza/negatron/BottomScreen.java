package com.fensaza.negatron;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picks the secondary display the companion panel draws on.
 *
 * Among the usable displays, an internal panel (or one with the Thor's bottom-screen size) wins.
 * Otherwise a display matching the remembered key is taken, and with nothing remembered a single
 * remaining candidate is accepted. The winner is remembered so later lookups stay stable.
 */
final class BottomScreen {

    private BottomScreen() {}

    /**
     * Remembered winner. @see keyOf
     */
    private static final String PREFS = "negatron_displays";
    private static final String KEY_BUILTIN = "builtin_secondary";
    private static final String TAG = "BoyGenius";

    // Display types, as reported by Display.getType() or parsed from Display.toString().
    static final int TYPE_UNKNOWN = 0;
    static final int TYPE_INTERNAL = 1;
    static final int TYPE_EXTERNAL = 2;
    static final int TYPE_WIFI = 3;
    static final int TYPE_OVERLAY = 4;
    static final int TYPE_VIRTUAL = 5;

    /** Last logged line; an unchanged line is not logged again. */
    private static String sLastLog;

    /**
     * Same lookup, but without writing a log line.
     */
    static Display find(Context context, DisplayManager displays) {
        return find(context, displays, null);
    }

    /**
     * @param log optional tag (the caller's reason); when non-null, one line describing every
     *            display is appended to {@link #LOG_FILE}. The same text goes to logcat as
     *            "BoyGenius".
     */
    static Display find(Context context, DisplayManager displays, String log) {
        // A missing display manager, or a getDisplays() that throws, yields no bottom screen
        // rather than an exception.
        if (displays == null) return null;
        Display[] all;
        try {
            all = displays.getDisplays();
        } catch (RuntimeException e) {
            return null;
        }
        if (all == null) return null;

        // Without a context nothing is read or remembered, so only a physical panel or a lone
        // candidate can win.
        SharedPreferences prefs =
                context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
        String remembered = prefs == null ? null : prefs.getString(KEY_BUILTIN, null);

        // Each slot keeps the first display in list order that fits it. candidates counts the
        // plain ones so that a lone one can be told apart from several.
        Display physical = null, rememberedMatch = null, last = null;
        int candidates = 0;

        StringBuilder seen = new StringBuilder();
        for (Display d : all) {
            if (d == null) continue;
            int type = typeOf(d);
            boolean counted = usable(d, type);
            // Skipped displays still appear in the description, marked, so the log shows why
            // nothing was picked.
            if (seen.length() > 0) seen.append("; ");
            seen.append(describe(d, type)).append(counted ? "" : " [skip]");
            if (!counted) continue;
            // Internal or Thor-sized panels win outright.
            if (type == TYPE_INTERNAL || thorBottomSize(d)) {
                if (physical == null) physical = d;
            } else if (remembered != null && remembered.equals(keyOf(d))) {
                if (rememberedMatch == null) rememberedMatch = d;
            } else {
                candidates++;
                if (last == null) last = d;
            }
        }
        // Physical panel first; then the remembered display; a lone unknown is taken only
        // when nothing is remembered.
        Display picked = physical != null ? physical
                : rememberedMatch != null ? rememberedMatch
                : (remembered == null && candidates == 1) ? last : null;
        // Written only when the key changes, so repeated lookups of the same display never touch
        // preferences.
        if (picked != null && prefs != null && !keyOf(picked).equals(remembered)) {
            prefs.edit().putString(KEY_BUILTIN, keyOf(picked)).apply();
        }
        if (log != null) {
            // The reason tag is part of the line, so the same displays seen for a different reason
            // are still logged once.
            log(context, "displays (" + log + "): " + seen + " -> "
                    + (picked != null ? "bottom screen = display " + picked.getDisplayId() : "no bottom screen")
                    + (remembered != null ? " (remembered " + remembered + ")" : ""));
        }
        return picked;
    }

    /** File in the external files directory. */
    static final String LOG_FILE = "display-log.txt";

    /**
     * The rejections run before the acceptances, so an internal display whose name contains a
     * cast-like marker is still skipped.
     */
    private static boolean usable(Display d, int type) {
        // The default display is never a candidate.
        if (d.getDisplayId() == Display.DEFAULT_DISPLAY) return false;
        if (!d.isValid()) return false;
        if ((d.getFlags() & Display.FLAG_PRIVATE) != 0) return false;

        // Virtual infrastructure is never a target.
        if (type == TYPE_WIFI || type == TYPE_OVERLAY
                || type == TYPE_VIRTUAL) return false;
        // Markers match case-insensitively. A null name matches none of them.
        String name = d.getName() != null ? d.getName().toLowerCase(Locale.ROOT) : "";
        for (String marker : new String[] {"wifi", "wi-fi", "wireless", "miracast", "cast",
                "chromecast", "mirror", "overlay", "virtual", "screen record", "projection",
                "remote"}) {
            if (name.contains(marker)) return false;
        }
        if (type == TYPE_INTERNAL) return true;
        // The Thor's bottom screen is accepted by its size, whatever type it reports.
        if (thorBottomSize(d)) return true;
        // An external display reaches this line only if the size check above failed.
        if (type == TYPE_EXTERNAL) return false;
        // Untyped displays are judged by name: anything that sounds like a plugged-in output
        // is skipped.
        for (String marker : new String[] {"hdmi", "displayport", "usb", "external",
                "monitor", "tv"}) {
            if (name.contains(marker)) return false;
        }
        return true;
    }

    /**
     * True for a 1080x1240 display (in either orientation), the size of the Thor's bottom screen.
     */
    private static boolean thorBottomSize(Display d) {
        // A size that cannot be read counts as not Thor-sized.
        Point size = new Point();
        try {
            d.getRealSize(size);
        } catch (RuntimeException e) {
            return false;
        }
        // Comparing sorted sides makes 1240x1080 and 1080x1240 equal.
        int small = Math.min(size.x, size.y);
        int large = Math.max(size.x, size.y);
        return small == 1080 && large == 1240;
    }

    /**
     * The key is the name plus the size with its short side first, so it survives rotation. An
     * unreadable size stays at Point's 0x0 and gives "|0x0".
     */
    static String keyOf(Display d) {
        Point real = new Point();
        try { d.getRealSize(real); } catch (RuntimeException ignored) {}
        return d.getName() + "|" + Math.min(real.x, real.y) + "x" + Math.max(real.x, real.y);
    }

    /**
     * The display type, read through getType() by reflection; failing that, parsed from
     * toString(), which carries it as "..., type INTERNAL, ...".
     */
    static int typeOf(Display d) {
        try {
            // Any failure here, including an access or invocation error, falls through to the
            // toString() parse. The returned int is compared with the TYPE_ constants as is.
            Object t = Display.class.getMethod("getType").invoke(d);
            if (t instanceof Integer) return (Integer) t;
        } catch (Throwable ignored) {
            // No accessor on this platform. The description decides.
        }
        String s;
        try { s = String.valueOf(d); } catch (RuntimeException e) { return TYPE_UNKNOWN; }
        int i = s.indexOf(", type ");
        if (i < 0) return TYPE_UNKNOWN;
        // 7 is the length of ", type ", so s now starts at the type name.
        s = s.substring(i + 7);
        if (s.startsWith("INTERNAL") || s.startsWith("BUILT_IN")) return TYPE_INTERNAL;
        if (s.startsWith("EXTERNAL") || s.startsWith("HDMI")) return TYPE_EXTERNAL;
        if (s.startsWith("WIFI")) return TYPE_WIFI;
        if (s.startsWith("OVERLAY")) return TYPE_OVERLAY;
        if (s.startsWith("VIRTUAL")) return TYPE_VIRTUAL;
        return TYPE_UNKNOWN;
    }

    private static String describe(Display d, int type) {
        Point real = new Point();
        try { d.getRealSize(real); } catch (RuntimeException ignored) {}
        // Indexed by the TYPE_ constants. Any other value prints as "type" followed by the number.
        String[] names = {"unknown", "internal", "external", "wifi", "overlay", "virtual"};
        int flags = d.getFlags();
        return d.getDisplayId() + " \"" + d.getName() + "\" " + real.x + "x" + real.y + " "
                + (type >= 0 && type < names.length ? names[type] : "type" + type)
                + ((flags & Display.FLAG_PRESENTATION) != 0 ? " presentation" : "")
                + ((flags & Display.FLAG_PRIVATE) != 0 ? " private" : "")
                + ((flags & Display.FLAG_SECURE) != 0 ? " secure" : "")
                + (!d.isValid() ? " invalid" : "");
    }

    /** File + logcat. No-op when the line is unchanged. */
    static void log(Context context, String line) {
        // sLastLog is shared by every caller, so an identical line from anywhere is suppressed.
        if (line.equals(sLastLog)) return;
        sLastLog = line;
        Log.i(TAG, line);
        // Without a context or external storage, only logcat gets the line.
        File dir = context == null ? null : context.getExternalFilesDir(null);
        if (dir == null) return;
        File file = new File(dir, LOG_FILE);
        // Trimmed by starting over once the file reaches 32 KiB.
        boolean trimmed = file.length() >= 32 * 1024;
        String stamp = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, !trimmed);
            out.write((stamp + " " + line + "\n").getBytes("UTF-8"));
        } catch (IOException ignored) {
            // Best-effort.
        } finally {
            if (out != null) try { out.close(); } catch (IOException ignored) {}
        }
    }
}

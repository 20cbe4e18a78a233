package com.fensaza.negatron;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Takes a user-supplied HD texture pack — a zip of <code>omt/&lt;database&gt;/&lt;id&gt;.png</code>,
 * <code>png/&lt;name&gt;.png</code> and <code>grn/&lt;model&gt;_&lt;n&gt;.png</code> picture files —
 * and lays its pictures out under {@code <Data>/hd/...}.
 */
final class HdPack {

    static final String DIR = "hd";

    /** Pictures installed. One zip path each; anything else is ignored. */
    static final class Result {
        int omt, png, grn, skipped;
        String error;

        String message() {
            if (error != null) return error;
            return "HD texture pack installed: " + omt + " omt, " + png + " png and " + grn
                    + " model pictures" + (skipped > 0 ? " (" + skipped + " other files left out)" : "")
                    + ".";
        }
    }

    interface Progress { void at(int permille); }

    /** Number of picture files installed under {@code dataDir}/hd. */
    static int count(File dataDir) {
        return dataDir == null ? 0 : countPng(new File(dataDir, DIR), 0);
    }

    private static int countPng(File dir, int depth) {
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        int n = 0;
        for (File k : kids) {
            if (k.isDirectory()) {
                // Three levels below hd is enough for omt/<db>/<id>.png, which sits at depth 2.
                if (depth < 3) n += countPng(k, depth + 1);
            } else if (k.getName().toLowerCase(Locale.ROOT).endsWith(".png")) {
                n++;
            }
        }
        return n;
    }

    /** Removes the installed pack, if any. */
    static void remove(File dataDir) {
        if (dataDir != null) deleteTree(new File(dataDir, DIR));
    }

    /**
     * Maps a zip entry name to its location under the Data dir, or null when it is not
     * one of the picture layouts (so readmes and the like get skipped):
     * omt/&lt;db&gt;/&lt;id&gt;.png, png/&lt;name&gt;.png and grn/&lt;model&gt;_&lt;n&gt;.png
     * keep their layout. The db segment is lowercased; the file name keeps its case.
     */
    static String packPath(String entry) {
        // Backslashes become slashes, and only the last three segments are examined, so leading
        // folders are ignored. For example, "Pack\OMT\Items\0042.png" maps to
        // "omt/items/0042.png".
        String[] p = entry.replace('\\', '/').split("/");
        int n = p.length;
        String file = p[n - 1];
        String lower = file.toLowerCase(Locale.ROOT);
        // The stem must be non-empty, so a bare ".png" is rejected.
        if (!lower.endsWith(".png") || lower.length() <= ".png".length()) return null;
        String stem = file.substring(0, file.length() - 4);
        // omt/<database>/<id>.png — id is decimal digits
        if (n >= 3 && p[n - 3].equalsIgnoreCase("omt")
                && stem.matches("\\d+") && !p[n - 2].isEmpty()) {
            return "omt/" + p[n - 2].toLowerCase(Locale.ROOT) + "/" + stem + ".png";
        }
        // This is checked before grn, so any png/<name>.png is accepted whatever its stem.
        if (n >= 2 && p[n - 2].equalsIgnoreCase("png")) return "png/" + file;
        // grn/<model>_<n>.png — the entry must itself live directly under grn/
        if (n >= 2 && p[n - 2].equalsIgnoreCase("grn") && stem.matches(".+_\\d+")) {
            return "grn/" + file;
        }
        return null;
    }

    /**
     * Installs {@code zip} under {@code dataDir}/hd: the picture files are extracted into
     * a sibling "hd.import" directory first and only renamed over "hd" once the whole pack
     * read cleanly, so a bad or interrupted zip leaves the existing pictures untouched.
     */
    static Result install(Context ctx, Uri zip, File dataDir, long size, Progress p) {
        Result r = new Result();
        File staging = new File(dataDir, DIR + ".import");
        File target = new File(dataDir, DIR);
        // free-space check up front: extracted needs roughly the zip's own size;
        // grant 5% + 64 MB for filesystem slack
        if (size > 0 && dataDir.getUsableSpace() < size + size / 20 + (64L << 20)) {
            r.error = "Not enough free space for the pack (it needs about "
                    + (size >> 20) + " MB).";
            return r;
        }
        // These are one-element arrays so the anonymous stream below can update them. Captured
        // locals must be effectively final.
        long[] read = {0};
        long[] lastUi = {0};
        try {
            // This clears leftovers from an earlier interrupted install.
            deleteTree(staging);
            InputStream raw = ctx.getContentResolver().openInputStream(zip);
            if (raw == null) throw new IOException("can't open the file");
            InputStream in = new FilterInputStream(raw) {
                @Override public int read() throws IOException {
                    int b = super.read();
                    if (b >= 0) tick(1);
                    return b;
                }
                @Override public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n > 0) tick(n);
                    return n;
                }
                private void tick(long n) {
                    read[0] += n;
                    // Progress is reported at most once per MiB read and capped at 999, so 1000
                    // only comes from the final call. For example, 50 MiB of a 200 MiB zip gives
                    // 250.
                    if (size > 0 && read[0] - lastUi[0] > (1 << 20)) {
                        lastUi[0] = read[0];
                        p.at((int) Math.min(999, read[0] * 1000 / size));
                    }
                }
            };
            byte[] buf = new byte[256 * 1024];
            // The trailing separator makes a sibling such as "hd.import2" fail the prefix check
            // below.
            String root = staging.getCanonicalPath() + File.separator;
            try (ZipInputStream zis = new ZipInputStream(in)) {
                ZipEntry e;
                while ((e = zis.getNextEntry()) != null) {
                    if (e.isDirectory()) continue;
                    String rel = packPath(e.getName());
                    if (rel == null) { r.skipped++; continue; }
                    File out = new File(staging, rel);
                    // defuse ../ names — canonical prefix check
                    if (!out.getCanonicalPath().startsWith(root)) { r.skipped++; continue; }
                    File par = out.getParentFile();
                    if (par != null) par.mkdirs();
                    try (OutputStream os = new BufferedOutputStream(
                            new FileOutputStream(out), 256 * 1024)) {
                        int n;
                        while ((n = zis.read(buf)) > 0) os.write(buf, 0, n);
                    }
                    if (rel.startsWith("omt/")) r.omt++;
                    else if (rel.startsWith("png/")) r.png++;
                    else r.grn++;
                }
            }
            if (r.omt + r.png + r.grn == 0) {
                r.error = "That zip isn't an HD texture pack: no omt/<database>/<id>.png, "
                        + "png/<name>.png or grn/<model>_<n>.png pictures in it.";
            } else {
                deleteTree(target); // swap in only now that the pack read cleanly
                if (!staging.renameTo(target)) throw new IOException("could not move the pictures into place");
            }
        } catch (IOException | SecurityException ex) {
            r.error = "Couldn't install the pack: " + ex.getMessage();
        } finally {
            // After a successful rename the staging directory no longer exists. This only clears
            // leftovers after an error.
            deleteTree(staging);
        }
        // Every path past the space check ends at 1000, including errors. The early return above
        // does not report progress.
        p.at(1000);
        return r;
    }

    /** Depth-first removal of a directory tree. */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) deleteTree(k);
        }
        // The boolean result is ignored, so a file that is missing or can't be deleted is passed
        // over silently.
        f.delete();
    }
}

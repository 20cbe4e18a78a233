/*
 * Serves the imported game directory to other apps, read-only. gameDir probes three folders under
 * the external files directory and returns the first holding omt/level1.omt. query walks that
 * folder breadth-first and returns one row per regular file: its path relative to the folder and
 * its byte size. openFile resolves a URI path against the same folder and opens the file
 * read-only. The folder is looked up again on every call, so a game imported after startup is
 * found; insert, delete and update always throw.
 */
package com.fensaza.negatron;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Read-only access to the imported game files: query lists every file with its size,
 * openFile opens one by its relative path.
 */
public class GameFilesProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The game directory inside the external files directory: the first candidate that
     * contains {@code omt/level1.omt}, or null.
     */
    static File gameDir(android.content.Context context) {
        if (context == null) return null;
        File root = context.getExternalFilesDir(null);
        if (root == null) return null;
        // Order decides ties: a "game" subfolder wins over the root, and the root wins over
        // Program_Executable_Files.
        for (File dir : new File[] {
                new File(root, "game"), root, new File(root, "Program_Executable_Files")}) {
            if (new File(new File(dir, "omt"), "level1.omt").isFile()) return dir;
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor result = new MatrixCursor(new String[] {"path", "size"});
        File root = gameDir(getContext());
        // Without a game the cursor is empty but still has both columns, never null.
        if (root == null) return result;
        try {
            String rootPath = root.getCanonicalPath();
            // The whole tree.
            ArrayDeque<File> pending = new ArrayDeque<>();
            pending.add(root);
            while (!pending.isEmpty()) {
                File[] children = pending.poll().listFiles();
                if (children == null) continue;
                for (File child : children) {
                    // Canonical paths keep links from leading outside the tree.
                    if (!child.getCanonicalPath().startsWith(rootPath + File.separator)) continue;
                    if (child.isDirectory()) pending.add(child);
                    else if (child.isFile()) {
                        // The relative path drops the root and its separator, e.g. root /x/game
                        // and file /x/game/omt/level1.omt give "omt/level1.omt".
                        result.addRow(new Object[] {
                                child.getCanonicalPath().substring(rootPath.length() + 1),
                                child.length()});
                    }
                }
            }
        } catch (IOException | SecurityException ignored) {
            // Return what was listed so far.
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw", is refused with a SecurityException
        // rather than FileNotFoundException.
        if (!"r".equals(mode)) throw new SecurityException("read-only");
        File root = gameDir(getContext());
        String rel = uri.getPath();
        // The URI path begins with '/', so a usable name needs at least two characters;
        // substring(1) then drops that slash.
        if (root == null || rel == null || rel.length() < 2) {
            throw new FileNotFoundException("game not installed");
        }
        try {
            File file = new File(root, rel.substring(1)).getCanonicalFile();
            // The canonical form resolves ".." and links before the check, and the trailing
            // separator keeps a sibling such as "game2" from passing as inside "game".
            if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator)
                    || !file.isFile()) {
                throw new FileNotFoundException(rel);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(rel);
        }
    }

    @Override public String getType(Uri uri) { return "application/octet-stream"; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}

package com.fensaza.negatron;

/**
 * JNI bridge to the native ISO importer.
 */
final class GameImporter {
    static {
        // Loaded when the class initializes. A missing library fails right then, with no latch as
        // in Companion.
        System.loadLibrary("importer");
    }

    private GameImporter() {
    }

    /** True if {@code fd} holds a disc image the importer can read. */
    static native boolean isIso(int fd);

    /**
     * Imports the disc image read from {@code fd}, reporting progress along the way.
     */
    static native String importIso(int fd, String partition, String outDir, Progress progress);

    interface Progress {
        boolean onProgress(int percent, long bytesDone, long bytesTotal);
    }
}

package com.fensaza.negatron;

/**
 * Thin JNI bridge to the native companion state.
 *
 * <p>A missing native library is latched: the calls then return null or do nothing
 * instead of throwing.</p>
 */
final class Companion {

    private Companion() {
    }

    /**
     * Every wrapper below catches UnsatisfiedLinkError, so a missing library never propagates to
     * callers.
     */
    private static native String nativeSnapshot();

    private static native int[] nativeMap();

    private static native int[] nativeIcon(int iconId);

    private static native void nativeSetEnabled(boolean enabled);

    private static native void nativeSetBillsUi(boolean enabled);

    private static native void nativeSetEnergyMeter(int frames);

    private static native void nativeSetGadgetHologram(int frames);

    /** Set once a native call fails to link; later calls skip the native side. */
    private static boolean sBroken;

    /**
     * Returns null when the library is missing. Once latched, no later call reaches the native
     * side.
     */
    static String snapshot() {
        if (sBroken) return null;
        try {
            return nativeSnapshot();
        } catch (UnsatisfiedLinkError crash) {
            sBroken = true;
            return null;
        }
    }

    static int[] map() {
        if (sBroken) return null;
        try {
            return nativeMap();
        } catch (UnsatisfiedLinkError crash) {
            sBroken = true;
            return null;
        }
    }

    static int[] icon(int iconId) {
        if (sBroken) return null;
        try {
            return nativeIcon(iconId);
        } catch (UnsatisfiedLinkError crash) {
            sBroken = true;
            return null;
        }
    }

    static void setEnabled(boolean enabled) {
        if (sBroken) return;
        try {
            nativeSetEnabled(enabled);
        } catch (UnsatisfiedLinkError crash) {
            // Latch instead of crashing.
            sBroken = true;
        }
    }

    /**
     * These three setters neither read nor set sBroken, so each one tries the native call every
     * time.
     */
    static void setBillsUi(boolean enabled) {
        try { nativeSetBillsUi(enabled); } catch (UnsatisfiedLinkError ignored) {}
    }

    static void setEnergyMeter(int energyMeter) {
        try { nativeSetEnergyMeter(energyMeter); } catch (UnsatisfiedLinkError ignored) {}
    }

    static void setGadgetHologram(int slot) {
        try { nativeSetGadgetHologram(slot); } catch (UnsatisfiedLinkError ignored) {}
    }
}

// Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), which no registry serves. SDL and the
// native game engine are not rebuilt here: this keeps only what NegatronActivity calls, so that
// its own code runs. A plain black view stands for the game's surface.
package org.libsdl.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError | SecurityException missing) {
                // Passed over, so that the activity's own code runs on without the engine.
                Log.w(TAG, "library " + lib + " not loaded: " + missing.getMessage());
            }
        }
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
    }

    /** Suspends the native thread; there is none here. */
    public static void pauseNativeThread() {
        Log.v(TAG, "pauseNativeThread");
    }

    /** Resumes the native thread; there is none here. */
    public static void resumeNativeThread() {
        Log.v(TAG, "resumeNativeThread");
    }
}

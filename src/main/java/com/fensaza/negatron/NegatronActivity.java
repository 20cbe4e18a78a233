package com.fensaza.negatron;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.libsdl.app.SDLActivity;

public class NegatronActivity extends SDLActivity {
    static final String EXTRA_TEST_PLAY = "test_play";
    static final String EXTRA_START = "start";
    static final String EXTRA_ASSET_VIEW = "asset_view";
    static final String EXTRA_LIB = "lib";

    @Override
    protected String[] getLibraries() {
        // Which native library to load: "negatron" when the launch asks for
        // it, otherwise the stock "main".
        String lib = (getIntent() != null)
                ? getIntent().getStringExtra(EXTRA_LIB) : null;
        // SDL loads these in array order, so SDL2 is in place before the game library.
        return new String[] {
                "SDL2",
                "negatron".equals(lib) ? "negatron" : "main"
        };
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // Export the launch options and preferences to the native side
        // before SDL starts its main thread; unset the ones not given.
        Intent launch = getIntent();
        String testPlay = (launch != null)
                ? launch.getStringExtra(EXTRA_TEST_PLAY) : null;
        // If any setenv or unsetenv fails, the rest of this block is skipped. Variables later in
        // the list may then be missing or keep values from an earlier launch.
        try {
            if (testPlay != null) {
                android.system.Os.setenv("NEG_TEST_PLAY", testPlay, true);
            } else {
                android.system.Os.unsetenv("NEG_TEST_PLAY");
            }
            String start = (launch != null)
                    ? launch.getStringExtra(EXTRA_START) : null;
            if (start != null) {
                android.system.Os.setenv("NEG_START", start, true);
            } else {
                android.system.Os.unsetenv("NEG_START");
            }
            String view = (launch != null)
                    ? launch.getStringExtra(EXTRA_ASSET_VIEW) : null;
            if (view != null) {
                android.system.Os.setenv("NEG_ASSET_VIEW", view, true);
            } else {
                android.system.Os.unsetenv("NEG_ASSET_VIEW");
            }
            // Where the launcher art lives.
            if (getExternalFilesDir(null) != null) {
                android.system.Os.setenv("NEG_LAUNCHER_ART",
                        new java.io.File(getExternalFilesDir(null),
                                "launcher").getPath(), true);
            }
            android.system.Os.setenv("NEG_WIDESCREEN",
                    getSharedPreferences("negatron", MODE_PRIVATE)
                            .getBoolean("widescreen", true) ? "1" : "0", true);
            // Draw distance preference, passed on as NEG_LOD.
            android.system.Os.setenv("NEG_LOD",
                    getSharedPreferences("negatron", MODE_PRIVATE)
                            .getString("draw_distance", "2"), true);
            // In-game UI choice: NEG_UI=bills or NEG_UI=vanilla.
            android.system.Os.setenv("NEG_UI",
                    getSharedPreferences("negatron", MODE_PRIVATE)
                            .getBoolean("bills_ui", true) ? "bills" : "vanilla",
                    true);
            // Per-element UI options.
            android.system.Os.setenv("NEG_UI_ENERGY",
                    getSharedPreferences("negatron", MODE_PRIVATE)
                            .getString("energy_meter", "a"), true);
            android.system.Os.setenv("NEG_UI_HOLO",
                    getSharedPreferences("negatron", MODE_PRIVATE)
                            .getString("gadget_hologram", "a"), true);
            // App version for the native side.
            try {
                android.content.pm.PackageInfo pi = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                // versionName may be null; this passes it as it is.
                android.system.Os.setenv("NEG_APP_VERSION", pi.versionName, true);
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                android.system.Os.unsetenv("NEG_APP_VERSION");
            }
        } catch (android.system.ErrnoException ignored) {
        }
        super.onCreate(savedInstanceState);
        // Keep the screen on while the game runs.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        java.io.File externalFiles = getExternalFilesDir(null);
        // This creates the app's external files directory up front so later file access under it
        // can assume it exists.
        if (externalFiles != null) externalFiles.mkdirs();

        String lib = (getIntent() != null)
                ? getIntent().getStringExtra(EXTRA_LIB) : null;
        if ("negatron".equals(lib)) {
            // The companion panel and the BACK port menu exist only for the "negatron" library.
            // With "main", mPanel stays null and BACK passes through untouched.
            mPanel = new CompanionPanel(this);
        }

        prefer60Hz();

        android.view.Display d = getWindowManager().getDefaultDisplay();
        // A display id of -1 in the log means no default display was returned.
        int dispId = (d != null) ? d.getDisplayId() : android.view.Display.INVALID_DISPLAY;
        BottomScreen.log(this, "game on display " + dispId
                + (dispId == android.view.Display.DEFAULT_DISPLAY
                        ? " (the top screen)" : " - NOT the top screen"));
    }

    /** Ask for the lowest mode at the current resolution whose refresh rate
     * is a multiple of 60 Hz, and log what the display offers. */
    private void prefer60Hz() {
        android.view.Display d = getWindowManager().getDefaultDisplay();
        if (d == null) return;
        android.view.Display.Mode cur = d.getMode();
        android.view.Display.Mode best = null;
        StringBuilder modes = new StringBuilder();
        for (android.view.Display.Mode m : d.getSupportedModes()) {
            modes.append(' ').append(Math.round(m.getRefreshRate()));
            // Only modes at the current resolution are considered, so the mode switch never
            // changes resolution.
            if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                    || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
            float r = m.getRefreshRate();
            float k = r / 60f;
            // This keeps rates within 0.02 of a whole multiple of 60. For example, 59.94 gives k =
            // 0.999 and is kept, 120 gives k = 2.0 and is kept, while 90 gives k = 1.5 and 50 is
            // below 59, so both are skipped.
            if (r < 59f || Math.abs(k - Math.round(k)) > 0.02f) continue;
            // The lowest qualifying rate wins, so 60 Hz is chosen over 120 Hz when both exist.
            if (best == null || r < best.getRefreshRate()) best = m;
        }
        if (best != null) {
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(lp);
        }
        BottomScreen.log(this, "display " + Math.round(cur.getRefreshRate())
                + " Hz, modes:" + modes
                + (best != null ? ", asked for " + Math.round(best.getRefreshRate()) + " Hz"
                        : ", none at 60 Hz"));
    }

    // --- top-screen power handling --------------------------------------
    // The game is suspended while the top (default) display is not on.
    private final android.os.Handler mUi = new android.os.Handler(android.os.Looper.getMainLooper());
    private DisplayManager mDisplays;
    private CompanionPanel mPanel;
    private boolean mScreenOff;
    private boolean mResumed;
    private final DisplayManager.DisplayListener mScreenWatch =
            new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int id) {}
        @Override public void onDisplayRemoved(int id) {}
        @Override public void onDisplayChanged(int id) {
            if (id == Display.DEFAULT_DISPLAY) screenChanged();
        }
    };

    private void screenChanged() {
        Display d = (mDisplays != null) ? mDisplays.getDisplay(Display.DEFAULT_DISPLAY) : null;
        // null -> display unknown (treat as on so we never spuriously stop).
        boolean off = d != null
                && d.getState() != Display.STATE_ON
                && d.getState() != Display.STATE_UNKNOWN;
        // Repeated change events with the same on/off state do nothing, so suspend and resume are
        // not called twice in a row.
        if (off == mScreenOff) return;        // unchanged
        mScreenOff = off;
        // While paused, only the flag is updated. onResume then reads it and decides whether to
        // resume.
        if (!mResumed) return;                // already backgrounded -> onResume decides
        if (mScreenOff) suspendGame(); else resumeGame();
    }

    /** Pause the panel and the native thread. */
    private void suspendGame() {
        if (mPanel != null) mPanel.pause();
        pauseNativeThread();
    }

    /** Resume the native thread and the panel. */
    private void resumeGame() {
        resumeNativeThread();
        if (mPanel != null) mPanel.resume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (mDisplays == null) {
            mDisplays = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            // Passing mUi means display callbacks run on the main thread, the same thread as the
            // lifecycle methods that read mScreenOff.
            if (mDisplays != null) mDisplays.registerDisplayListener(mScreenWatch, mUi);
        }
        screenChanged();           // (re)evaluate after foreground
        // Only resume the game while the top screen is on.
        if (!mScreenOff) resumeGame();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before suspending, so a display event that arrives during the pause
        // cannot resume the game.
        mResumed = false;
        // Pause the game and the panel before SDLActivity's own pause.
        suspendGame();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // This is the only place the listener is removed. onResume registers it just once, while
        // mDisplays is null.
        if (mDisplays != null) mDisplays.unregisterDisplayListener(mScreenWatch);
        mDisplays = null;
        // When the game really ends, bring the setup activity back on the
        // top screen and end the process.
        boolean terminal = isFinishing() && !isChangingConfigurations();
        super.onDestroy();
        if (terminal) {
            Intent s = new Intent(this, SetupActivity.class);
            s.putExtra("from_game", true);
            if (getIntent() != null
                    && getIntent().getStringExtra("return_to") != null) {
                s.putExtra("return_to",
                        getIntent().getStringExtra("return_to"));
            }
            startActivity(s, SetupActivity.onTopScreen());
            // The process is killed only after the setup activity has been started, so the user
            // does not land on an empty screen.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // --- back button → in-game port menu ---
    //
    //   • long hold (≥600 ms) → menu.
    //   • quick press → held back for a grace (350 ms) during which a SECOND
    //     press opens the menu and both are swallowed. If the grace expires
    //     the original DOWN+UP is replayed, so a single press keeps its
    //     normal action, one grace later.
    private boolean mBackPending;
    private boolean mBackLong;
    private boolean mSwallowBackUp;
    private KeyEvent mBackDown, mBackUp;

    private static final int GRACE_MS = 350;   // second-press window (after a quick release)
    private static final int LONG_MS = 600;    // long-press threshold

    /** Grace expired with no second press → deliver the original DOWN+UP. */
    private final Runnable mDeliverBack = new Runnable() {
        public void run() {
            mBackPending = false;
            // This goes through super directly so the replayed events skip the grace logic in
            // dispatchKeyEvent. Otherwise they would be held back again forever.
            if (mBackDown != null) superDispatchKeyEvent(mBackDown);
            if (mBackUp != null) superDispatchKeyEvent(mBackUp);
            mBackDown = mBackUp = null;
        }
    };

    /** Long hold → open the menu. */
    private final Runnable mBackLongPress = new Runnable() {
        public void run() {
            mBackLong = true;
            showPortMenu();
        }
    };

    private boolean superDispatchKeyEvent(KeyEvent e) { return super.dispatchKeyEvent(e); }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // The port menu only exists with the companion panel. Without it,
        // BACK goes straight through.
        if (mPanel != null && e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                // Key auto-repeat while BACK is held is dropped, because the long hold is timed by
                // mBackLongPress rather than by repeat events.
                if (e.getRepeatCount() > 0) return true;     // ignore auto-repeat; we time it ourselves
                // A DOWN that arrives while a quick release is still waiting out its grace is the
                // second press. Cancelling mDeliverBack and clearing both saved events means
                // neither press reaches SDL.
                if (mBackPending) {                          // 2nd press within grace → menu, swallow both
                    mUi.removeCallbacks(mDeliverBack);
                    mBackPending = false;
                    mBackDown = mBackUp = null;
                    // The UP of this second press must be swallowed too, or it would reach SDL on
                    // its own.
                    mSwallowBackUp = true;
                    showPortMenu();
                    return true;
                }
                // Swallow DOWN; start long-hold detection and await a possible 2nd press.
                mBackDown = e;
                mBackLong = false;
                mSwallowBackUp = false;
                mUi.postDelayed(mBackLongPress, LONG_MS);
                return true;
            }
            if (e.getAction() == KeyEvent.ACTION_UP) {
                mUi.removeCallbacks(mBackLongPress);
                if (mSwallowBackUp) { mSwallowBackUp = false; return true; }
                // The menu already opened on the hold, so the release is swallowed and the saved
                // DOWN is dropped rather than replayed.
                if (mBackLong) { mBackLong = false; mBackDown = null; return true; }
                // Quick release recorded; wait out the grace for a 2nd press.
                mBackUp = e;
                mBackPending = true;
                mUi.postDelayed(mDeliverBack, GRACE_MS);
                return true;
            }
            // Any other BACK action is swallowed so that SDL never sees half of a press.
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    private void showPortMenu() {
        if (mPanel == null || isFinishing()) return;
        // These values are captured when the dialog opens, so each choice toggles or steps from
        // the state shown in the menu.
        final boolean on = mPanel.isEnabled();
        final boolean far = mPanel.isZoomFar();
        final android.content.SharedPreferences prefs =
                getSharedPreferences("negatron", MODE_PRIVATE);
        String panelRow = "Bottom screen panel: " + (on ? "ON" : "OFF")
                + (mPanel.hasSecondDisplay() ? "" : " (no second screen found)");
        String zoomRow = "Panel map zoom: " + (far ? "FAR" : "NEAR");
        final boolean bills = prefs.getBoolean("bills_ui", true);
        String uiRow = "In-game UI: " + (bills ? "BILL'S UI" : "VANILLA");
        // The per-element options are only offered with the non-vanilla UI.
        final String energy = prefs.getString("energy_meter", "a");
        final String holo = prefs.getString("gadget_hologram", "a");
        // Row positions differ between the two lists. In the vanilla list, index 3 is "Close",
        // which is why the option branches below also check bills.
        String[] rows = bills
                ? new String[] { panelRow, zoomRow, uiRow,
                "Energy meter: " + LauncherPages.energyName(energy),
                "Gadget hologram: " + LauncherPages.holoName(holo),
                "Close" }
                : new String[] { panelRow, zoomRow, uiRow, "Close" };
        new android.app.AlertDialog.Builder(this)
                .setTitle("Boy Genius")
                .setItems(rows, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int which) {
                        if (which == 0) {
                            mPanel.setEnabled(!on);
                        } else if (which == 1) {
                            mPanel.setZoomFar(!far);
                        } else if (which == 2) {
                            prefs.edit().putBoolean("bills_ui", !bills).apply();
                            Companion.setBillsUi(!bills);
                        } else if (which == 3 && bills) {
                            String next = LauncherPages.energyStep(energy, 1);
                            prefs.edit().putString("energy_meter", next).apply();
                            // This maps the first letter to a number starting at 1, so "a" gives 1
                            // and "c" gives 3. It relies on energyStep returning a non-empty
                            // string.
                            Companion.setEnergyMeter((next.charAt(0) - 'a') + 1);
                        } else if (which == 4 && bills) {
                            String next = LauncherPages.holoStep(holo, 1);
                            prefs.edit().putString("gadget_hologram", next).apply();
                            Companion.setGadgetHologram(LauncherPages.holoNumber(next));
                        }
                    }
                })
                .show();
    }

}

package com.fensaza.negatron;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

/**
 * Shows the companion view as a {@link Presentation} on the bottom screen while the
 * activity is resumed and the panel is wanted. Turning it off tears it down completely.
 */
final class CompanionPanel implements DisplayManager.DisplayListener {

    static final String PREFS = "negatron";
    static final String KEY_ON = "bottom_panel";
    static final String KEY_THEME = "bottom_panel_theme";
    static final String KEY_FAR = "bottom_panel_zoom_far";

    private final Activity mActivity;
    private final DisplayManager mDisplays;
    private final SharedPreferences mPrefs;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private PanelPresentation mPresentation;
    private boolean mResumed;
    private boolean mFar;

    CompanionPanel(Activity activity) {
        mActivity = activity;
        mDisplays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        mPrefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Cached here. setZoomFar keeps this field and the preference in step.
        mFar = mPrefs.getBoolean(KEY_FAR, false);
    }

    // ---- Preference ----

    /** Default resolves at read time: ON when a screen exists, OFF when it doesn't. */
    boolean isEnabled() {
        return wanted(mPrefs, hasSecondDisplay());
    }

    /** Pure form of {@link #isEnabled}. */
    static boolean wanted(SharedPreferences prefs, boolean hasSecondDisplay) {
        // A stored choice always wins. Without one, the default follows whether a bottom screen
        // exists.
        return prefs.contains(KEY_ON) ? prefs.getBoolean(KEY_ON, false) : hasSecondDisplay;
    }

    boolean isZoomFar() {
        return mFar;
    }

    /** Applies to a live panel immediately, and to the next one being created. */
    void setZoomFar(boolean far) {
        mFar = far;
        mPrefs.edit().putBoolean(KEY_FAR, far).apply();
        if (mPresentation != null && mPresentation.view != null) {
            mPresentation.view.setZoomFar(far);
        }
    }

    boolean hasSecondDisplay() {
        // Uses the lookup without logging. It may still store the remembered display key.
        return findDisplay(mActivity, mDisplays) != null;
    }

    /** Persists the choice and applies it. */
    void setEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_ON, enabled).apply();
        // A null tag means this reconcile writes no log line.
        update(null);
    }

    // ---- Lifecycle ----

    void resume() {
        mResumed = true;
        // Callbacks arrive on the main-looper handler, the same thread as the poll, so update()
        // never runs concurrently.
        if (mDisplays != null) mDisplays.registerDisplayListener(this, mHandler);
        update("resume");
    }

    void pause() {
        mResumed = false;
        if (mDisplays != null) mDisplays.unregisterDisplayListener(this);
        update(null);
    }

    @Override
    public void onDisplayAdded(int displayId) {
        update("display " + displayId + " added");
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        update("display " + displayId + " removed");
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // Not logged, since change callbacks can arrive often.
        update(null);
    }

    /** The bottom screen, or null. */
    static Display findDisplay(Context context, DisplayManager displays) {
        return BottomScreen.find(context, displays);
    }

    /**
     * Reconciles the panel with the current state: shown exactly when wanted, on the
     * current bottom screen. While not resumed there is never a panel.
     *
     * @param log tag for {@link BottomScreen}'s file log, or null to skip logging.
     */
    private void update(String log) {
        Display target = mResumed ? BottomScreen.find(mActivity, mDisplays, log) : null;
        // true is passed because a display was found, so with no stored choice the panel is
        // wanted.
        if (target != null && !wanted(mPrefs, true)) target = null;

        // A panel on a different display is torn down and recreated on the new one. A panel
        // already on the target is left alone.
        if (mPresentation != null
                && (target == null || mPresentation.getDisplay().getDisplayId()
                        != target.getDisplayId())) {
            hide();
        }
        if (target != null && mPresentation == null) show(target);
    }

    private void show(Display display) {
        final PanelPresentation shown = new PanelPresentation(mActivity, display, mFar);
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // hide() clears mPresentation before dismissing, so this returns for the panel's
                // own teardowns.
                if (mPresentation != shown) return; // dismissed by hide()
                // Dismissed from outside: stop polling and disable the native side.
                mHandler.removeCallbacks(mPoll);
                Companion.setEnabled(false);
                mPresentation = null;
                // Reconcile later rather than from inside the dismiss callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        update("panel closed");
                    }
                });
            }
        });
        try {
            // If this throws, mPresentation stays null and the native side stays off.
            shown.show();
        } catch (WindowManager.InvalidDisplayException | IllegalStateException rejected) {
            // The display vanished between lookup and show; the next display callback
            // reconciles again.
            return;
        }
        // The native side is enabled only after show() succeeds, and only while a panel exists.
        mPresentation = shown;
        Companion.setEnabled(true);
        // Removing before posting keeps exactly one poll loop running.
        mHandler.removeCallbacks(mPoll);
        mHandler.post(mPoll);
    }

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the panel is gone.
            if (mPresentation == null) return;
            if (mPresentation.view != null) {
                // Re-reading the pref every tick picks up theme changes made elsewhere.
                mPresentation.view.setThemeChoice(
                        mPrefs.getString(KEY_THEME, "auto"));
                mPresentation.view.setSnapshot(Companion.snapshot());
                mPresentation.view.tick();
            }
            // Every 100 ms, about ten ticks a second.
            mHandler.postDelayed(this, 100);
        }
    };

    private void hide() {
        mHandler.removeCallbacks(mPoll);
        Companion.setEnabled(false);
        PanelPresentation old = mPresentation;
        // Cleared before dismiss() so the dismiss listener sees this as our own dismissal.
        mPresentation = null;
        try {
            // old is non-null because update() calls hide() only when mPresentation is set.
            old.dismiss();
        } catch (RuntimeException dismissed) {
            // Gone already; nothing left to tear down.
        }
    }

    // ---- The window on the other screen ----

    static final class PanelPresentation extends Presentation {

        CompanionView view;
        private final boolean mFar;

        PanelPresentation(Context outer, Display display, boolean far) {
            super(outer, display);
            mFar = far;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Never takes focus from the main window, and keeps the screen on.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            view = new CompanionView(getContext());
            view.setThemeChoice(getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_THEME, "auto"));
            view.setZoomFar(mFar);
            // The native calls behind this source return null when the library is missing.
            view.setSource(new CompanionView.Source() {
                @Override public int[] map() { return Companion.map(); }

                @Override public int[] icon(int id) { return Companion.icon(id); }
            });
            setContentView(view);
        }
    }
}

package com.fensaza.negatron;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * The launcher: the menu on the top screen, its second view on the bottom screen, and the
 * routing of each row to a page or to the game.
 */
public final class SetupActivity extends Activity implements DisplayManager.DisplayListener {

    /** BottomScreen's log tag for the launcher's lookups. */
    private static final String TAG = "launcher";

    final LauncherModel mModel = new LauncherModel();
    private final Handler mUi = new Handler(Looper.getMainLooper());
    private LauncherView mTop;
    private LauncherView mBottomView;
    private Presentation mBottom;
    private DisplayManager mDisplays;
    private boolean mResumed;
    /** The stick's last direction, so that one push moves the selection once. */
    private int mStick;

    private File mGame;
    private LauncherPages.Slot[] mSlots;

    /** The settings page's pickers. */
    static final int REQUEST_BOX_ART = 61, REQUEST_BACKGROUND = 62, REQUEST_HD_PACK = 63;
    /** The chosen pictures' names in the launcher folder. */
    private static final String BOX_ART = "boxart", BACKGROUND = "background";
    /** The HD pack's install, off the UI thread (kept so that it can be joined). */
    Thread mHdInstall;
    /** Its progress in permille, or -1 while none runs. */
    private int mHdAt = -1;

    /** Activity options that start on the default (top) display. */
    static Bundle onTopScreen() {
        return ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDisplays = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        mTop = new LauncherView(this, mModel, false);
        mTop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() != MotionEvent.ACTION_UP) return true;
                if (mTop.onHeader(e.getX(), e.getY())) {
                    back();
                } else {
                    int row = mTop.itemAt(e.getX(), e.getY());
                    if (row >= 0 && mModel.select(row)) activate(mModel.selected());
                }
                return true;
            }
        });
        setContentView(mTop);
        // Back from the game: the page it was started from, rebuilt from the files.
        String returnTo = getIntent().getStringExtra("return_to");
        rebuild(getIntent().getBooleanExtra("from_game", false) && returnTo != null ? returnTo : "main");
        pictures();
    }

    /** Reads the files again and shows the page with this id, built from them, over the root. */
    private void rebuild(String id) {
        load();
        mModel.reset(root());
        reopen(id);
    }

    /** Reads the game directory and its saves. */
    private void load() {
        mGame = GameFilesProvider.gameDir(this);
        mSlots = LauncherPages.slots(mGame);
    }

    private LauncherModel.Page root() {
        boolean test = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return LauncherPages.main(LauncherPages.newest(mSlots), test);
    }

    /** The page with this id, built from the current files; null for the root or an unknown id. */
    private LauncherModel.Page page(String id) {
        switch (id) {
            case "new": return LauncherPages.newGame();
            case "load": return LauncherPages.load(mSlots);
            case "settings": return settings();
            default: return null;
        }
    }

    private void reopen(String id) {
        LauncherModel.Page p = page(id);
        if (p != null) mModel.push(p);
    }

    private void open(String id) {
        reopen(id);
    }

    private void back() {
        mModel.pop();
    }

    private void tell(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** What A does on a row. */
    private void activate(LauncherModel.Item it) {
        if (it == null) return;
        String id = it.id;
        if (id.equals("back")) {
            back();
        } else if (id.equals("continue")) {
            LauncherPages.Slot newest = LauncherPages.newest(mSlots);
            if (newest != null) play(String.valueOf(newest.number), "main");
        } else if (id.equals("new_yes")) {
            play("new", "main");
        } else if (id.startsWith("slot:")) {
            play(id.substring(5), "load");
        } else if (id.equals("quit")) {
            finish();
        } else if (mModel.page().id.equals("settings")) {
            setting(id);
        } else {
            open(id);
        }
    }

    /** The game's intent: the port's library, and the page to come back to. */
    private Intent game(String returnTo) {
        return new Intent(this, NegatronActivity.class)
                .putExtra(NegatronActivity.EXTRA_LIB, "negatron")
                .putExtra("return_to", returnTo);
    }

    private void play(String start, String returnTo) {
        launch(game(returnTo).putExtra(NegatronActivity.EXTRA_START, start));
    }

    /** Starts the game on the top screen. It brings the launcher back when it ends. */
    private void launch(Intent game) {
        startActivity(game, onTopScreen());
        finish();
    }

    // ---- input ----

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                mModel.move(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mModel.move(+1);
                return true;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                activate(mModel.selected());
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BACK:
                back();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_BUTTON_L1:
                return step(-1) || super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_BUTTON_R1:
                return step(+1) || super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent e) {
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || e.getAction() != MotionEvent.ACTION_MOVE) {
            return super.onGenericMotionEvent(e);
        }
        float y = e.getAxisValue(MotionEvent.AXIS_Y);
        int dir = y < -0.5f ? -1 : y > 0.5f ? +1 : 0;
        // One move per push: the stick has to come back to the middle before the next.
        if (dir != 0 && dir != mStick) mModel.move(dir);
        mStick = dir;
        return true;
    }

    // ---- settings ----

    private SharedPreferences prefs() {
        return getSharedPreferences("negatron", MODE_PRIVATE);
    }

    /** The settings page from the preferences NegatronActivity and CompanionPanel read. */
    private LauncherModel.Page settings() {
        SharedPreferences prefs = prefs();
        boolean second = BottomScreen.find(this, mDisplays) != null;
        LauncherModel.Page p = LauncherPages.settings(prefs.getBoolean("widescreen", true),
                prefs.getBoolean("bills_ui", true), prefs.getString("energy_meter", "a"),
                prefs.getString("gadget_hologram", "a"), CompanionPanel.wanted(prefs, second), second,
                art(BOX_ART).isFile(), art(BACKGROUND).isFile(), prefs.getString("draw_distance", "2"),
                prefs.getString(CompanionPanel.KEY_THEME, "auto"));
        for (LauncherModel.Item i : p.items) {
            if (i.id.equals("hd_remove")) i.enabled = HdPack.count(mGame) > 0;
            if (i.id.equals("hd")) hdRow(i);
        }
        return p;
    }

    /** Builds the settings page again in place, keeping the selection, if it is up. */
    private void settingsChanged() {
        if (mModel.page().id.equals("settings")) mModel.replace(settings());
    }

    /** What A does on a settings row. */
    private void setting(String id) {
        SharedPreferences prefs = prefs();
        switch (id) {
            case "wide":
                prefs.edit().putBoolean("widescreen", !prefs.getBoolean("widescreen", true)).apply();
                break;
            case "ui":
                prefs.edit().putBoolean("bills_ui", !prefs.getBoolean("bills_ui", true)).apply();
                break;
            case "panel":
                prefs.edit().putBoolean(CompanionPanel.KEY_ON, !CompanionPanel.wanted(prefs,
                        BottomScreen.find(this, mDisplays) != null)).apply();
                break;
            case "boxart": pick(REQUEST_BOX_ART, "image/*"); return;
            case "bg": pick(REQUEST_BACKGROUND, "image/*"); return;
            case "hd": pick(REQUEST_HD_PACK, "application/zip"); return;
            case "boxart_clear": art(BOX_ART).delete(); pictures(); break;
            case "bg_clear": art(BACKGROUND).delete(); pictures(); break;
            case "hd_remove": HdPack.remove(mGame); break;
            default: step(+1); return;
        }
        settingsChanged();
    }

    /** Steps the selected settings row's choice (A, left/right, L1/R1); false on any other row. */
    private boolean step(int dir) {
        LauncherModel.Item it = mModel.selected();
        if (it == null || !mModel.page().id.equals("settings")) return false;
        SharedPreferences prefs = prefs();
        String key, next;
        switch (it.id) {
            case "energy":
                key = "energy_meter";
                next = LauncherPages.energyStep(prefs.getString(key, "a"), dir);
                break;
            case "holo":
                key = "gadget_hologram";
                next = LauncherPages.holoStep(prefs.getString(key, "a"), dir);
                break;
            case "lod":
                key = "draw_distance";
                next = LauncherPages.lodStep(prefs.getString(key, "2"), dir);
                break;
            case "panel_theme":
                key = CompanionPanel.KEY_THEME;
                next = LauncherPages.panelThemeStep(prefs.getString(key, "auto"), dir);
                break;
            default:
                return false;
        }
        prefs.edit().putString(key, next).apply();
        settingsChanged();
        return true;
    }

    private void pick(int request, String type) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type), request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        if (request == REQUEST_BOX_ART) picture(BOX_ART, data.getData());
        else if (request == REQUEST_BACKGROUND) picture(BACKGROUND, data.getData());
        else if (request == REQUEST_HD_PACK) installHd(data.getData());
    }

    /** A picture in the launcher folder, the one NegatronActivity hands the game as NEG_LAUNCHER_ART. */
    private File art(String name) {
        return new File(new File(getExternalFilesDir(null), "launcher"), name);
    }

    /** Copies the picked image into the launcher folder and shows it. */
    private void picture(String name, Uri uri) {
        File f = art(name);
        f.getParentFile().mkdirs();
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            tell("Couldn't copy the picture: " + e.getMessage());
            return;
        }
        pictures();
        settingsChanged();
    }

    /** The chosen box art and background, and the game's own picture for the cover. */
    private void pictures() {
        mModel.boxArt = decode(art(BOX_ART));
        mModel.background = decode(art(BACKGROUND));
        // The game's picture: the first .png by name in its png/ folder.
        File[] pngs = mGame == null ? null : new File(mGame, "png").listFiles(
                (dir, n) -> n.toLowerCase(Locale.ROOT).endsWith(".png"));
        if (pngs != null) Arrays.sort(pngs);
        mModel.art = pngs != null && pngs.length > 0 ? decode(pngs[0]) : null;
        mModel.changed();
    }

    private static Bitmap decode(File f) {
        return f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    /** Installs the picked HD pack into the game directory off the UI thread. */
    private void installHd(Uri zip) {
        File game = mGame;
        long size;
        try (ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(zip, "r")) {
            size = fd.getStatSize();
        } catch (IOException e) {
            // Unknown: no space check and no progress; install tells why it can't read it.
            size = -1;
        }
        long total = size;
        hdAt(0);
        mHdInstall = new Thread(() -> {
            HdPack.Result r = HdPack.install(this, zip, game, total,
                    permille -> runOnUiThread(() -> hdAt(permille)));
            runOnUiThread(() -> {
                mHdAt = -1;
                settingsChanged();
                tell(r.message());
            });
        });
        mHdInstall.start();
    }

    /** Shows the HD pack's progress on the hd row. */
    private void hdAt(int permille) {
        mHdAt = permille;
        if (!mModel.page().id.equals("settings")) return;
        for (LauncherModel.Item i : mModel.page().items) {
            if (i.id.equals("hd")) hdRow(i);
        }
        mModel.changed();
    }

    private void hdRow(LauncherModel.Item hd) {
        hd.progress = mHdAt < 0 ? -1 : mHdAt / 1000f;
        hd.value = mHdAt < 0 ? null : mHdAt / 10 + "%";
    }

    // ---- both screens ----

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mTop.tick();
            if (mBottomView != null) mBottomView.tick();
            mUi.postDelayed(this, 100);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (mDisplays != null) mDisplays.registerDisplayListener(this, mUi);
        bottom();
        mUi.post(mTick);
    }

    @Override
    protected void onPause() {
        mResumed = false;
        mUi.removeCallbacks(mTick);
        if (mDisplays != null) mDisplays.unregisterDisplayListener(this);
        bottom();
        super.onPause();
    }

    /** Shows the second view on the bottom screen while resumed, on whichever display is it now. */
    private void bottom() {
        Display target = mResumed ? BottomScreen.find(this, mDisplays, TAG) : null;
        if (mBottom != null && (target == null
                || mBottom.getDisplay().getDisplayId() != target.getDisplayId())) {
            mBottom.dismiss();
            mBottom = null;
            mBottomView = null;
        }
        if (target == null || mBottom != null) return;
        Presentation shown = new Presentation(this, target);
        LauncherView view = new LauncherView(shown.getContext(), mModel, true);
        shown.setContentView(view);
        try {
            shown.show();
        } catch (WindowManager.InvalidDisplayException gone) {
            // The display went away meanwhile; its removal calls back here.
            return;
        }
        mBottom = shown;
        mBottomView = view;
    }

    @Override public void onDisplayAdded(int displayId) { bottom(); }

    @Override public void onDisplayRemoved(int displayId) { bottom(); }

    @Override public void onDisplayChanged(int displayId) { bottom(); }
}

package com.fensaza.negatron;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The launcher: the menu on the top screen, its second view on the bottom screen, and the
 * routing of each row to a page or to the game.
 */
public final class SetupActivity extends Activity implements DisplayManager.DisplayListener {

    /** BottomScreen's log tag for the launcher's lookups. */
    private static final String TAG = "launcher";
    /** The document picker's answer with the game's disc image. */
    private static final int REQUEST_INSTALL = 8;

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
    /** The import from the disc image while it runs (tests join it). */
    Thread mInstall;

    /** The saves' document pickers. */
    static final int REQUEST_EXPORT_ALL = 51, REQUEST_EXPORT_SLOT = 52, REQUEST_IMPORT = 53;
    /** The slot that Y (or a hold) is exporting while its picker is up. */
    private int mExportSlot;
    /** The files read for import and not written yet: the preview's, then those that wait for a slot. */
    private List<LauncherPages.Incoming> mIncoming;
    /** The saves' file work, off the UI thread (tests join it). */
    Thread mSavesJob;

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
        // Without a game there are no saves: slots(null) would read the working directory.
        mSlots = mGame != null ? LauncherPages.slots(mGame) : null;
    }

    private LauncherModel.Page root() {
        if (mGame == null) return LauncherPages.install();
        boolean test = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return LauncherPages.main(LauncherPages.newest(mSlots), test);
    }

    /** The page with this id, built from the current files; null for the root or an unknown id. */
    private LauncherModel.Page page(String id) {
        switch (id) {
            case "new": return LauncherPages.newGame();
            case "load": return LauncherPages.load(mSlots);
            case "assets": return LauncherPages.assets();
            case "explore": return LauncherPages.explore(mGame, levelFiles(),
                    getSharedPreferences("negatron", MODE_PRIVATE).getString("explored", null));
            case "test": return LauncherPages.test();
            case "levels": return LauncherPages.levels(levelFiles());
            case "saves": return LauncherPages.saves();
            case "import_to": return LauncherPages.importTarget(mSlots);
            default: return null;
        }
    }

    private void reopen(String id) {
        // A level list comes back over the page that lists it, so that Back leads there.
        if (id.equals("explore")) open("assets");
        if (id.equals("levels")) open("test");
        open(id);
    }

    private void open(String id) {
        LauncherModel.Page p = page(id);
        if (p != null) mModel.push(p);
    }

    /** The game directory's level files, by name. */
    private List<String> levelFiles() {
        ArrayList<String> gams = new ArrayList<>();
        String[] names = mGame != null ? mGame.list() : null;
        if (names != null) {
            for (String n : names) {
                if (n.toLowerCase(Locale.ROOT).endsWith(".gam")) gams.add(n);
            }
        }
        Collections.sort(gams, String.CASE_INSENSITIVE_ORDER);
        return gams;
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
        } else if (id.equals("install")) {
            pickDiscImage();
        } else if (id.equals("export_all")) {
            createDocument(REQUEST_EXPORT_ALL, "application/zip", "saves.zip");
        } else if (id.equals("import")) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_IMPORT);
        } else if (id.equals("import_yes")) {
            importYes();
        } else if (id.startsWith("to:")) {
            importTo(Integer.parseInt(id.substring(3)));
        } else if (id.equals("quit")) {
            finish();
        } else if (id.startsWith("explore:")) {
            // Kept, since the launcher is gone while the game runs: the list comes back on it.
            getSharedPreferences("negatron", MODE_PRIVATE).edit()
                    .putString("explored", id.substring(8)).apply();
            launch(game("explore").putExtra(NegatronActivity.EXTRA_ASSET_VIEW, id));
        } else if (id.equals("models")) {
            launch(game("assets").putExtra(NegatronActivity.EXTRA_ASSET_VIEW, "models"));
        } else if (id.startsWith("level:")) {
            launch(game("levels").putExtra(NegatronActivity.EXTRA_TEST_PLAY, id.substring(6)));
        } else if (id.equals("viewer")) {
            // No EXTRA_LIB: the engine's stock library with its own viewer.
            launch(new Intent(this, NegatronActivity.class).putExtra("return_to", "test"));
        } else if (id.equals("log")) {
            shareLog();
        } else {
            open(id);
        }
    }

    /** Shares the last run's log as text. */
    private void shareLog() {
        String text;
        try {
            text = new String(Files.readAllBytes(new File(getExternalFilesDir(null), "omt-log.txt").toPath()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            tell("There is no log yet: run the game first.");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, "Share log"));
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

    // ---- install from the disc image ----

    private void pickDiscImage() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_INSTALL);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null) return;
        if (request == REQUEST_INSTALL) install(data.getData());
        else savesPicked(request, data.getData());
    }

    /**
     * Imports the game's folder from the picked disc image off the UI thread, its percent on the
     * install row; the main menu comes up when it is done.
     */
    private void install(Uri uri) {
        ParcelFileDescriptor image;
        try {
            image = getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            tell("The file can't be opened: " + e.getMessage());
            return;
        }
        if (!GameImporter.isIso(image.getFd())) {
            close(image);
            tell("That is not a disc image (.iso) of the game.");
            return;
        }
        LauncherModel.Item row = mModel.selected();
        String out = getExternalFilesDir(null).getPath();
        mInstall = new Thread(() -> {
            String error = GameImporter.importIso(image.getFd(), "Program_Executable_Files", out,
                    (percent, done, total) -> {
                        runOnUiThread(() -> {
                            row.progress = percent / 100f;
                            row.value = percent + "%";
                            mModel.changed();
                        });
                        return true;
                    });
            runOnUiThread(() -> {
                close(image);
                if (error == null) {
                    rebuild("main");
                    return;
                }
                row.progress = -1;
                row.value = null;
                mModel.changed();
                tell(error);
            });
        });
        mInstall.start();
    }

    private static void close(ParcelFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException ignored) {
            // Only read from: nothing is lost.
        }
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
                // On a save, A acts when let go: held, it exports the save instead.
                if (selectedSlot() > 0) {
                    event.startTracking();
                    return true;
                }
                // fall through
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                activate(mModel.selected());
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BACK:
                back();
                return true;
            case KeyEvent.KEYCODE_BUTTON_Y:
                exportSlot(selectedSlot());
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BUTTON_A) return super.onKeyLongPress(keyCode, event);
        exportSlot(selectedSlot());
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A let go on a save before it was held long: load it.
        if (keyCode != KeyEvent.KEYCODE_BUTTON_A || !event.isTracking() || event.isCanceled()) {
            return super.onKeyUp(keyCode, event);
        }
        activate(mModel.selected());
        return true;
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

    // ---- saves: export and import ----

    /** The number of the save selected on the Load page, or 0. */
    private int selectedSlot() {
        LauncherModel.Item it = mModel.selected();
        return it != null && it.id.startsWith("slot:") ? Integer.parseInt(it.id.substring(5)) : 0;
    }

    /** Asks the user where to write a new file, suggesting its name. */
    private void createDocument(int request, String type, String title) {
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type).putExtra(Intent.EXTRA_TITLE, title), request);
    }

    private void exportSlot(int n) {
        if (n < 1) return;
        mExportSlot = n;
        createDocument(REQUEST_EXPORT_SLOT, "application/octet-stream", LauncherPages.fileName(n));
    }

    private void savesPicked(int request, Uri uri) {
        if (request == REQUEST_EXPORT_ALL) export(uri, 0);
        else if (request == REQUEST_EXPORT_SLOT) export(uri, mExportSlot);
        else if (request == REQUEST_IMPORT) importFrom(uri);
    }

    private void savesJob(Runnable job) {
        mSavesJob = new Thread(job, "saves");
        mSavesJob.start();
    }

    /** Writes save n, or for 0 every save there is in one .zip, to the file the user named. */
    private void export(Uri to, int n) {
        File game = mGame;
        savesJob(() -> {
            try (OutputStream out = getContentResolver().openOutputStream(to)) {
                if (n > 0) {
                    Files.copy(new File(game, LauncherPages.fileName(n)).toPath(), out);
                    return;
                }
                ZipOutputStream zip = new ZipOutputStream(out);
                for (int i = 1; i <= LauncherPages.SLOTS; i++) {
                    File f = new File(game, LauncherPages.fileName(i));
                    if (!f.isFile()) continue;
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    Files.copy(f.toPath(), zip);
                }
                zip.finish();
            } catch (IOException e) {
                runOnUiThread(() -> tell("Could not write the file."));
            }
        });
    }

    /** Reads a .zip's saves, or one save, for the preview. */
    private void importFrom(Uri from) {
        File game = mGame;
        List<LauncherPages.Incoming> files = new ArrayList<>();
        savesJob(() -> {
            String problem = readIncoming(from, game, files);
            runOnUiThread(() -> imported(files, problem));
        });
    }

    /** Fills files from the picked file; says what went wrong, or null. */
    private String readIncoming(Uri from, File game, List<LauncherPages.Incoming> files) {
        String name = nameOf(from);
        try (InputStream in = getContentResolver().openInputStream(from)) {
            byte[] data = readAll(in);
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String entry = e.getName().substring(e.getName().lastIndexOf('/') + 1);
                if (entry.toLowerCase(Locale.ROOT).endsWith(".tsk")) files.add(incoming(game, entry, readAll(zip)));
            }
            // Not a zip (or one without a .tsk): the file itself is the save.
            if (files.isEmpty()) files.add(incoming(game, name, data));
        } catch (IOException e) {
            return "Could not read " + name + ".";
        }
        for (LauncherPages.Incoming f : files) {
            if (!f.info.present) return "No save in " + f.name + ".";
        }
        return null;
    }

    private static LauncherPages.Incoming incoming(File game, String name, byte[] data) {
        LauncherPages.Incoming f = new LauncherPages.Incoming();
        f.data = data;
        f.name = name;
        LauncherPages.readTsk(new ByteArrayInputStream(data), f.info);
        f.info.number = LauncherPages.slotOf(name);
        f.replaces = f.info.number >= 1 && new File(game, LauncherPages.fileName(f.info.number)).exists();
        return f;
    }

    /** The picked file's name as the picker shows it. */
    private String nameOf(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        }
        return uri.getLastPathSegment();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void imported(List<LauncherPages.Incoming> files, String problem) {
        if (problem != null) {
            tell(problem);
            return;
        }
        mIncoming = files;
        // One file without a number has nothing to preview yet: its slot comes first.
        if (files.size() == 1 && files.get(0).info.number < 1) reopen("import_to");
        else mModel.push(LauncherPages.importPage(files));
    }

    /** import_yes: the numbered saves are written; each file without a number then waits for its slot. */
    private void importYes() {
        List<LauncherPages.Incoming> rest = new ArrayList<>();
        try {
            for (LauncherPages.Incoming f : mIncoming) {
                if (f.info.number < 1) rest.add(f);
                else Files.write(new File(mGame, LauncherPages.fileName(f.info.number)).toPath(), f.data);
            }
        } catch (IOException e) {
            tell("Could not write the saves.");
        }
        mIncoming = rest;
        rebuild("saves");
        if (!rest.isEmpty()) reopen("import_to");
    }

    /** to:n puts the first file without a number in slot n, once the user confirms replacing a save. */
    private void importTo(int n) {
        LauncherPages.Incoming f = mIncoming.get(0);
        f.info.number = n;
        f.replaces = new File(mGame, LauncherPages.fileName(n)).exists();
        if (f.replaces) mModel.push(LauncherPages.importPage(Collections.singletonList(f)));
        else importYes();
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

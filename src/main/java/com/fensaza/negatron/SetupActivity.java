package com.fensaza.negatron;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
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
    /** The file work of the moment (an import, an export, an HD pack), off the UI thread; tests join it. */
    Thread mWork;

    /** The saves' document pickers. */
    static final int REQUEST_EXPORT_ALL = 51, REQUEST_EXPORT_SLOT = 52, REQUEST_IMPORT = 53;
    /** The slot that Y (or a hold) is exporting while its picker is up. */
    private int mExportSlot;
    /** The files read for import and not written yet: the preview's, then those that wait for a slot. */
    private List<LauncherPages.Incoming> mIncoming;

    /** The settings page's pickers. */
    static final int REQUEST_BOX_ART = 61, REQUEST_BACKGROUND = 62, REQUEST_HD_PACK = 63;
    /** The chosen pictures' names in the launcher folder. */
    private static final String BOX_ART = "boxart", BACKGROUND = "background";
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
                    prefs().getString("explored", null));
            case "test": return LauncherPages.test();
            case "levels": return LauncherPages.levels(levelFiles());
            case "saves": return LauncherPages.saves();
            case "import_to": return LauncherPages.importTarget(mSlots);
            case "settings": return settings();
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

    /** Asks the system's document picker for a file; the answer comes to onActivityResult. */
    private void pick(int request, String type) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(type), request);
    }

    /** Runs file work off the UI thread; it posts its end back with runOnUiThread. */
    private void work(Runnable job) {
        mWork = new Thread(job);
        mWork.start();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("negatron", MODE_PRIVATE);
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
            pick(REQUEST_INSTALL, "*/*");
        } else if (id.equals("export_all")) {
            createDocument(REQUEST_EXPORT_ALL, "application/zip", "saves.zip");
        } else if (id.equals("import")) {
            pick(REQUEST_IMPORT, "*/*");
        } else if (id.equals("import_yes")) {
            importYes();
        } else if (id.startsWith("to:")) {
            importTo(Integer.parseInt(id.substring(3)));
        } else if (id.equals("quit")) {
            finish();
        } else if (id.startsWith("explore:")) {
            // Kept, since the launcher is gone while the game runs: the list comes back on it.
            prefs().edit().putString("explored", id.substring(8)).apply();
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
        } else if (mModel.page().id.equals("settings")) {
            setting(id);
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

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        if (request == REQUEST_INSTALL) install(data.getData());
        else if (request == REQUEST_BOX_ART) picture(BOX_ART, data.getData());
        else if (request == REQUEST_BACKGROUND) picture(BACKGROUND, data.getData());
        else if (request == REQUEST_HD_PACK) installHd(data.getData());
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
        work(() -> {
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
                    pictures();
                    return;
                }
                row.progress = -1;
                row.value = null;
                mModel.changed();
                tell(error);
            });
        });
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

    /** Writes save n, or for 0 every save there is in one .zip, to the file the user named. */
    private void export(Uri to, int n) {
        File game = mGame;
        work(() -> {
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
        work(() -> {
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

    // ---- settings ----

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

    /** A picture in the launcher folder, the one NegatronActivity hands the game as NEG_LAUNCHER_ART. */
    private File art(String name) {
        return new File(new File(getExternalFilesDir(null), "launcher"), name);
    }

    /** Copies the picked image into the launcher folder and shows it. */
    private void picture(String name, Uri uri) {
        File f = art(name);
        f.getParentFile().mkdirs();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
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
        work(() -> {
            HdPack.Result r = HdPack.install(this, zip, game, total,
                    permille -> runOnUiThread(() -> hdAt(permille)));
            runOnUiThread(() -> {
                mHdAt = -1;
                settingsChanged();
                tell(r.message());
            });
        });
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

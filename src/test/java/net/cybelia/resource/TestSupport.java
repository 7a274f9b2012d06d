/*
 * Shared helpers for the Robolectric tests: a fresh SD card folder, draining the app's background
 * work, and driving the grid, menus and FileManagerDialog the app shows. sdcard() must come first
 * in each test, since it installs the paused executor that run() drains. Each helper that sets app
 * work going calls run() before returning, so callers assert on settled state. File contents are
 * written and read as GBK, so sizes and texts compared in tests follow that encoding.
 */
package net.cybelia.resource;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.cybelia.resource.util.Constant;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: the SD card folder, running the app's tasks, and its dialogs. */
final class TestSupport {

    /**
     * Installed by sdcard() and drained by run(); it is null until sdcard() has been called, and
     * run() then fails.
     */
    private static PausedExecutorService executor;

    /**
     * Robolectric's spinner reports every setSelection, even of the item already selected, which a
     * device doesn't; this leaves the spinner's own code alone.
     */
    @org.robolectric.annotation.Implements(android.widget.AbsSpinner.class)
    public static class DeviceSpinner extends org.robolectric.shadows.ShadowAbsSpinner {
        /**
         * The spinner this shadow is attached to.
         */
        @org.robolectric.annotation.RealObject
        private android.widget.AbsSpinner spinner;

        @Override
        @org.robolectric.annotation.Implementation
        protected void setSelection(int position) {
            // Calls AbsSpinner's own setSelection through the reflector, skipping
            // ShadowAbsSpinner's version.
            org.robolectric.util.reflector.Reflector.reflector(Real.class, spinner).setSelection(position);
        }

        @org.robolectric.util.reflector.ForType(android.widget.AbsSpinner.class)
        interface Real {
            @org.robolectric.util.reflector.Direct
            void setSelection(int position);
        }
    }

    private TestSupport() {
    }

    /**
     * The SD card is one folder for every test, since ResourceActivity reads it once per class
     * loader; it starts empty. AsyncTasks queue until run().
     */
    static File sdcard() throws IOException {
        // Resolved against the working directory; delete() clears what an earlier test left before
        // the folder is made again.
        File sd = new File("target/sdcard").getAbsoluteFile();
        delete(sd);
        sd.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
        // A new executor on each call drops any tasks a previous test left queued.
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        return sd;
    }

    /** Runs the queued AsyncTasks and main-thread messages until none is left. */
    static void run() {
        // Each round delivers main-thread messages, such as task results, then runs the tasks they
        // queued. Finished tasks can post more messages, so rounds repeat until runAll finds
        // nothing. Past 50 rounds the work counts as endless and the test fails instead of
        // hanging.
        int rounds = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (++rounds > 50) {
                throw new IllegalStateException("the app's tasks never settle");
            }
        } while (executor.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children go first because File.delete only removes empty folders, and its result is
        // ignored.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
        file.delete();
    }

    static File write(File file, String text) throws IOException {
        // Missing parent folders are made first, so nested paths such as sub/other.txt work. GBK
        // stores ASCII text at one byte per character, so "12" makes a 2-byte file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("GBK"));
        }
        return file;
    }

    static String read(File file) throws IOException {
        // Decodes with the same charset write() used.
        return new String(Files.readAllBytes(file.toPath()), "GBK");
    }

    /** The FileManagerDialog shown last that is still up. */
    static Dialog dialog() {
        // Searches from the newest shown dialog back, skipping other dialog types and dismissed
        // ones. It returns null when none is up, and message, choose and press then throw.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof FileManagerDialog && shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    static String message() {
        return ((android.widget.TextView) dialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    /** Taps entry which of the latest FileManagerDialog's list. */
    static void choose(int which) {
        ListView items = dialog().findViewById(R.id.dialog_items);
        // The position doubles as the item id.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        run();
    }

    /** Sets the text of the latest dialog's view, if given, and presses one of its buttons. */
    static void press(int button, String text) {
        Dialog dialog = dialog();
        // Null leaves the dialog's input as it is, for confirmations that need no text.
        if (text != null) {
            ((android.widget.TextView) ((FileManagerDialog) dialog).getView()).setText(text);
        }
        dialog.findViewById(button).performClick();
        run();
    }

    /** The names the grid lists, in order. */
    static List<String> names(AdapterView<?> grid) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each item's toString is taken as its name.
            names.add(grid.getAdapter().getItem(i).toString());
        }
        return names;
    }

    static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        run();
    }

    /** Opens the browser on a folder to pick it, as the copy and move dialogs do, and pastes there. */
    static ResourceActivity pasteInto(File folder) {
        // The folder goes in as a file Uri under ACTION_PICK_DIRECTORY, the same intent a folder
        // result's tap starts; run() lets the browser list it before btn_paste is clicked.
        ResourceActivity browser = Robolectric.buildActivity(ResourceActivity.class,
                new Intent(Constant.ACTION_PICK_DIRECTORY, Uri.fromFile(folder))).setup().get();
        run();
        click(browser, R.id.btn_paste);
        return browser;
    }

    static void menu(android.app.Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    /** Where the grid lists that name. */
    static int at(AdapterView<?> grid, String name) {
        // -1 when the name is not listed.
        return names(grid).indexOf(name);
    }

    static void tap(AdapterView<?> grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        run();
    }

    /** Whether the grid took the long press, so that no tap follows it. */
    static boolean longPress(AdapterView<?> grid, int position) {
        // Calls the listener directly instead of dispatching a touch; a grid without a listener
        // throws NullPointerException.
        boolean taken = grid.getOnItemLongClickListener().onItemLongClick(grid,
                grid.getAdapter().getView(position, null, grid), position, position);
        run();
        return taken;
    }
}

/*
 * Runs LanSharingActivity under Robolectric against two real Samba servers on the local machine. A
 * shell script starts them once per class unless they are already listening. Every test begins
 * with an empty public share and a fresh activity, types an address and presses access, then
 * drives the grid, dialogs and menus through TestSupport. The checks read both the grid and the
 * shared folder on disk, so listing, creating, renaming, deleting, copying and cutting are tested
 * end to end, including pastes between the local browser and a share through Clipboard.
 */
package net.cybelia.resource;

import static net.cybelia.resource.TestSupport.at;
import static net.cybelia.resource.TestSupport.choose;
import static net.cybelia.resource.TestSupport.click;
import static net.cybelia.resource.TestSupport.dialog;
import static net.cybelia.resource.TestSupport.longPress;
import static net.cybelia.resource.TestSupport.menu;
import static net.cybelia.resource.TestSupport.names;
import static net.cybelia.resource.TestSupport.pasteInto;
import static net.cybelia.resource.TestSupport.press;
import static net.cybelia.resource.TestSupport.read;
import static net.cybelia.resource.TestSupport.run;
import static net.cybelia.resource.TestSupport.tap;
import static net.cybelia.resource.TestSupport.text;
import static net.cybelia.resource.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;

import net.cybelia.resource.provider.FileColumn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Against the Samba servers of src/test/samba/start.sh: guests may use "public" on port 445,
 * "private" on port 4450 takes the user tester only. No server answers on 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class LanSharingActivityTest {

    /**
     * Root of the servers' files on disk; tests write and read shares here directly to set up and
     * to check what the activity sees over SMB.
     */
    private static final File SERVERS = new File("target/samba").getAbsoluteFile();
    private static final File PUBLIC = new File(SERVERS, "guest/share");

    private File sd;
    private LanSharingActivity activity;
    private GridView grid;

    @BeforeClass
    public static void startServers() throws Exception {
        // Starts the servers only when they aren't already up, so a running pair is reused.
        if (!listening()) {
            Process start = new ProcessBuilder("sh", "src/test/samba/start.sh", SERVERS.getPath()).inheritIO().start();
            assertEquals(0, start.waitFor());
        }
        // Waits up to 50 x 200 ms = 10 s for both ports; if they never answer, the tests fail on
        // their own connections.
        for (int i = 0; i < 50 && !listening(); i++) {
            Thread.sleep(200);
        }
    }

    private static boolean listening() {
        // Both ports must accept a connection; a refusal on either counts as not listening.
        try (Socket guest = new Socket("127.0.0.1", 445); Socket login = new Socket("127.0.0.1", 4450)) {
            return true;
        } catch (java.io.IOException notYet) {
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        sd = TestSupport.sdcard();
        // The public share is emptied before each test so that listings and copy names don't
        // depend on earlier tests.
        for (File file : PUBLIC.listFiles()) {
            TestSupport.delete(file);
        }
        // A fresh activity for each test; a test that needs stored addresses first builds its own.
        activity = Robolectric.buildActivity(LanSharingActivity.class).setup().get();
        grid = activity.findViewById(R.id.resource_grid);
    }

    private void access(String address) {
        ((EditText) activity.findViewById(R.id.edit_ip_address)).setText(address);
        // run() follows every step that reaches the server, before anything is checked.
        activity.findViewById(R.id.btn_access).performClick();
        run();
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run();
    }

    private java.util.Set<String> listed() {
        // Sorted, so a check doesn't depend on the grid's order.
        return new java.util.TreeSet<String>(names(grid));
    }

    private static java.util.Set<String> set(String... names) {
        return new java.util.TreeSet<String>(Arrays.asList(names));
    }

    private Cursor ips() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(FileColumn.IPRecord.CONTENT_URI,
                null, null, null, null);
    }

    @Test
    public void accessNeedsAnAddressRecordsItAndListsTheGuestShares() {
        // The button stays off while the address field is empty.
        assertFalse(activity.findViewById(R.id.btn_access).isEnabled());
        access("127.0.0.1");
        assertTrue(activity.findViewById(R.id.btn_access).isEnabled());
        // Shares and folders on the server are listed with a trailing slash.
        assertEquals(Arrays.asList("public/"), names(grid));
        assertEquals("127.0.0.1", text(activity, R.id.file_path));
        assertEquals(activity.getString(R.string.connect_successful), ShadowToast.getTextOfLatestToast());

        access("127.0.0.2");
        assertEquals(activity.getString(R.string.connect_unsuccessful), ShadowToast.getTextOfLatestToast());
        access("127.0.0.1");
        Cursor cursor = ips();
        // Three attempts, one failing and one repeated, leave two records.
        assertEquals(2, cursor.getCount());
        cursor.close();
        ((EditText) activity.findViewById(R.id.edit_ip_address)).setText("");
        assertFalse(activity.findViewById(R.id.btn_access).isEnabled());
    }

    @Test
    public void earlierAddressesAreSuggestedNewestFirst() {
        for (int i = 1; i <= 2; i++) {
            ContentValues values = new ContentValues();
            values.put(FileColumn.IPRecord.IP, "server-" + i);
            values.put(FileColumn.IPRecord.TIME, i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(FileColumn.IPRecord.CONTENT_URI, values);
        }
        activity = Robolectric.buildActivity(LanSharingActivity.class).setup().get();
        CursorAdapter suggestions = (CursorAdapter) ((AutoCompleteTextView) activity.findViewById(R.id.edit_ip_address)).getAdapter();
        // Suggestions come newest first: server-2 has the later time.
        assertEquals("server-2", suggestions.convertToString((Cursor) suggestions.getItem(0)));
        assertEquals("server-1", suggestions.convertToString((Cursor) suggestions.getItem(1)));
    }

    @Test
    public void aServerThatRefusesGuestsAsksForALogin() {
        access("127.0.0.1:4450");
        // Guests are refused on port 4450, so a login dialog titled with the address appears.
        assertEquals(activity.getString(R.string.connect_ip, "127.0.0.1:4450"),
                ((TextView) dialog().findViewById(R.id.dialog_title)).getText().toString());
        ((EditText) dialog().findViewById(R.id.edit_user)).setText("tester");
        ((EditText) dialog().findViewById(R.id.edit_password)).setText("wrong");
        // A wrong password brings the dialog back, which is why the fields are filled again.
        press(R.id.button_1, null);
        ((EditText) dialog().findViewById(R.id.edit_user)).setText("tester");
        ((EditText) dialog().findViewById(R.id.edit_password)).setText("se@cr:et");
        // The right password, containing @ and : that a URL treats specially, lists the private
        // share.
        press(R.id.button_1, null);
        assertEquals(Arrays.asList("private/"), names(grid));
        tap(grid, 0);
        assertEquals("127.0.0.1:4450/private", text(activity, R.id.file_path));
        click(activity, R.id.btn_back);
        // Back from inside the share returns to the server's list.
        assertEquals(Arrays.asList("private/"), names(grid));
    }

    @Test
    public void browseBackHomeAndRefresh() throws Exception {
        new File(PUBLIC, "dir/inner").mkdirs();
        access("127.0.0.1");
        tap(grid, 0);
        assertEquals("127.0.0.1/public", text(activity, R.id.file_path));
        assertEquals(Arrays.asList("dir/"), names(grid));
        tap(grid, 0);
        assertEquals("127.0.0.1/public/dir", text(activity, R.id.file_path));
        click(activity, R.id.btn_back);
        assertEquals("127.0.0.1/public", text(activity, R.id.file_path));
        tap(grid, 0);
        click(activity, R.id.btn_home);
        assertEquals("127.0.0.1", text(activity, R.id.file_path));
        assertEquals(Arrays.asList("public/"), names(grid));

        tap(grid, 0);
        write(new File(PUBLIC, "new.txt"), "n");
        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(PUBLIC, "big.bin"), "rw")) {
            // 5L << 30 is 5,368,709,120 bytes, past the int range, so the size shown proves it was
            // read as a long; setLength sets the size without writing the data.
            big.setLength(5L << 30);
        }
        // Refresh picks up files written to disk after the folder was first listed.
        click(activity, R.id.btn_refresh);
        assertEquals(set("big.bin", "dir/", "new.txt"), listed());
        TextView size = grid.getAdapter().getView(at(grid, "big.bin"), null, grid).findViewById(R.id.file_size);
        assertEquals(android.text.format.Formatter.formatFileSize(activity, 5L << 30), size.getText().toString());
        // The first back goes up to the server root; the second finishes the activity.
        pressBack();
        assertEquals("127.0.0.1", text(activity, R.id.file_path));
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newRenameAndDeleteOnTheShare() throws Exception {
        access("127.0.0.1");
        tap(grid, 0);
        menu(activity, R.id.menu_new_file);
        // A blank name keeps the dialog open and creates nothing.
        press(R.id.button_1, "  ");
        assertTrue(dialog() != null && dialog().isShowing());
        // Surrounding spaces are trimmed.
        press(R.id.button_1, " n.txt ");
        menu(activity, R.id.menu_new_dir);
        press(R.id.button_1, "d");
        assertTrue(new File(PUBLIC, "n.txt").isFile());
        assertTrue(new File(PUBLIC, "d").isDirectory());
        assertEquals(set("d/", "n.txt"), listed());

        longPress(grid, at(grid, "n.txt"));
        // Long-press items are chosen by index: 3 renames and 4 deletes.
        choose(3);
        press(R.id.button_1, "m.txt");
        assertEquals(set("d/", "m.txt"), listed());
        longPress(grid, at(grid, "m.txt"));
        choose(4);
        press(R.id.button_1, null);
        assertEquals(set("d/"), listed());

        write(new File(PUBLIC, "x.txt"), "x");
        click(activity, R.id.btn_refresh);
        click(activity, R.id.btn_multi);
        // In multi-select mode the refresh button becomes delete; after the delete it is back to
        // refresh.
        assertEquals(activity.getString(R.string.delete),
                ((TextView) activity.findViewById(R.id.btn_refresh)).getText().toString());
        tap(grid, 0);
        tap(grid, 1);
        click(activity, R.id.btn_refresh);
        press(R.id.button_1, null);
        assertEquals(Arrays.asList(), Arrays.asList(PUBLIC.list()));
        assertEquals(activity.getString(R.string.refresh),
                ((TextView) activity.findViewById(R.id.btn_refresh)).getText().toString());
    }

    @Test
    public void copyAndCutPasteOnTheShare() throws Exception {
        write(new File(PUBLIC, "a.txt"), "a");
        new File(PUBLIC, "to").mkdir();
        access("127.0.0.1");
        tap(grid, 0);
        assertTrue(longPress(grid, at(grid, "a.txt")));
        choose(0);
        // Pasting a copy into its own folder twice gives the copy prefix, then the prefix with
        // (2).
        click(activity, R.id.btn_paste);
        click(activity, R.id.btn_paste);
        String copy = activity.getString(R.string.copy);
        assertEquals("a", read(new File(PUBLIC, copy + " a.txt")));
        assertEquals("a", read(new File(PUBLIC, copy + " (2) a.txt")));

        longPress(grid, at(grid, "a.txt"));
        choose(1);
        // Cutting, entering to/ and pasting from the menu moves the file, so it is gone from its
        // old place.
        tap(grid, at(grid, "to/"));
        menu(activity, R.id.menu_paste);
        assertEquals("a", read(new File(PUBLIC, "to/a.txt")));
        assertFalse(new File(PUBLIC, "a.txt").exists());
    }

    /** The share is gone by the time of the paste: the paste ends and says it failed. */
    @Test(timeout = 60000)
    public void aPasteOntoALostShareFails() throws Exception {
        Clipboard.clearClipboard();
        Clipboard.addCopyClipboard(write(new File(sd, "local.txt"), "local"));
        access("127.0.0.1");
        tap(grid, 0);
        java.lang.reflect.Field share = LanSharingActivity.class.getDeclaredField("currentSmbFile");
        share.setAccessible(true);
        share.set(activity, new jcifs.smb.SmbFile("smb://127.0.0.2/public/"));
        click(activity, R.id.btn_paste);
        assertEquals(activity.getString(R.string.copy_file_unsuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localAndShareFilesPasteBothWays() throws Exception {
        write(new File(sd, "local.txt"), "local");
        write(new File(sd, "folder/in.txt"), "in");
        write(new File(PUBLIC, "remote.txt"), "remote");
        ResourceActivity browser = Robolectric.buildActivity(ResourceActivity.class).setup().get();
        run();
        GridView local = browser.findViewById(R.id.resource_grid);
        // In the local browser, selecting both items and pressing paste puts them on the clipboard
        // as a copy.
        browser.findViewById(R.id.btn_multi).performClick();
        tap(local, 0);
        tap(local, 1);
        browser.findViewById(R.id.btn_paste).performClick();

        access("127.0.0.1");
        tap(grid, 0);
        // Pasting into the share copies the file, and the folder with its contents.
        click(activity, R.id.btn_paste);
        assertEquals("local", read(new File(PUBLIC, "local.txt")));
        assertEquals("in", read(new File(PUBLIC, "folder/in.txt")));

        click(activity, R.id.btn_multi);
        tap(grid, at(grid, "remote.txt"));
        tap(grid, at(grid, "folder/"));
        menu(activity, R.id.menu_option);
        // Option 1 cuts the selection; pasting into the local folder moves both, so a folder named
        // folder ends up inside folder.
        choose(1);
        pasteInto(new File(sd, "folder"));
        assertEquals("remote", read(new File(sd, "folder/remote.txt")));
        assertEquals("in", read(new File(sd, "folder/folder/in.txt")));
        // A cut removes the originals from the share, including the folder.
        assertFalse(new File(PUBLIC, "remote.txt").exists());
        assertFalse(new File(PUBLIC, "folder").exists());
    }
}

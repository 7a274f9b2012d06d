/*
 * Tests ResourceActivity, the local file browser, under Robolectric against the folder that
 * TestSupport.sdcard() gives. Each test writes its files first; then start() builds the activity,
 * runs its pending work and keeps its grid, and the steps go through TestSupport's tap,
 * long-press, menu, choose and press helpers. Long-press and option menus are picked by index, and
 * those indices differ between folders and each file type. The checks read dialogs, toasts,
 * started and broadcast intents and the files on disk.
 */
package net.cybelia.resource;

import static net.cybelia.resource.TestSupport.at;
import static net.cybelia.resource.TestSupport.choose;
import static net.cybelia.resource.TestSupport.click;
import static net.cybelia.resource.TestSupport.dialog;
import static net.cybelia.resource.TestSupport.longPress;
import static net.cybelia.resource.TestSupport.menu;
import static net.cybelia.resource.TestSupport.names;
import static net.cybelia.resource.TestSupport.press;
import static net.cybelia.resource.TestSupport.read;
import static net.cybelia.resource.TestSupport.run;
import static net.cybelia.resource.TestSupport.tap;
import static net.cybelia.resource.TestSupport.text;
import static net.cybelia.resource.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.cybelia.resource.util.Constant;
import net.youmi.android.appoffers.AppOffersManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResourceActivityTest {

    private File sd;
    private ResourceActivity activity;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        sd = TestSupport.sdcard();
        // Spends every point so each test starts from a zero balance, which the ad test relies on.
        AppOffersManager.spendPoints(null, AppOffersManager.getPoints(null));
    }

    private ResourceActivity start(Intent intent) {
        activity = Robolectric.buildActivity(ResourceActivity.class, intent).setup().get();
        // Work the activity starts is run before the grid is read.
        run();
        grid = activity.findViewById(R.id.resource_grid);
        return activity;
    }

    private ResourceActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startListsTheSdCardAndBrowses() throws Exception {
        write(new File(sd, "A/inner.txt"), "x");
        write(new File(sd, "b.txt"), "x");
        write(new File(sd, ".hidden"), "x");
        start();
        // The listing starts at the sd card root, and the hidden file isn't listed.
        assertEquals(sd.getPath(), text(activity, R.id.file_path));
        assertEquals(Arrays.asList("A", "b.txt"), names(grid));

        tap(grid, 0);
        assertEquals(new File(sd, "A").getPath(), text(activity, R.id.file_path));
        assertEquals(Arrays.asList("inner.txt"), names(grid));
        click(activity, R.id.btn_back);
        assertEquals(sd.getPath(), text(activity, R.id.file_path));

        tap(grid, 0);
        // The back key goes up one folder, as the back button does.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run();
        assertEquals(Arrays.asList("A", "b.txt"), names(grid));

        tap(grid, 0);
        click(activity, R.id.btn_home);
        assertEquals(sd.getPath(), text(activity, R.id.file_path));

        click(activity, R.id.btn_back);
        // At the root, a single back press only warns with a toast.
        assertEquals(activity.getString(R.string.click_again), toast());
        assertFalse(activity.isFinishing());
        // After 3 seconds of idling the first press no longer counts, so the next press only warns
        // again and a quick second press finishes.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        click(activity, R.id.btn_back);
        assertFalse(activity.isFinishing());
        click(activity, R.id.btn_back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browseDirectoryActionRootsThereAndRefusesAMissingFolder() throws Exception {
        File dir = new File(sd, "deep/dir");
        write(new File(dir, "c.txt"), "x");
        // The pick-directory action with a folder URI, the intent getBrowseIntent builds, makes
        // that folder the root, so back there finishes at once.
        start(new Intent(Constant.ACTION_PICK_DIRECTORY, Uri.fromFile(dir)));
        assertEquals(dir.getPath(), text(activity, R.id.file_path));
        assertEquals(Arrays.asList("c.txt"), names(grid));
        click(activity, R.id.btn_back);
        assertTrue(activity.isFinishing());

        start(new Intent(Constant.ACTION_PICK_DIRECTORY, Uri.fromFile(new File(sd, "none"))));
        // A folder that doesn't exist gives a toast and finishes the activity.
        assertEquals(activity.getString(R.string.dir_not_exites), toast());
        assertTrue(activity.isFinishing());
    }

    private boolean checked(Dialog dialog, int row) {
        android.widget.ListView items = dialog.findViewById(R.id.dialog_items);
        TextView text = (TextView) items.getAdapter().getView(row, null, items);
        // The checked row carries ic_checked as its left drawable.
        return shadowOf(text.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.ic_checked;
    }

    @Test
    public void viewAndSortDialogs() throws Exception {
        write(new File(sd, "b.txt"), "12345");
        write(new File(sd, "a.zip"), "123");
        write(new File(sd, "c.avi"), "1");
        write(new File(sd, ".h"), "");
        new File(sd, "b.txt").setLastModified(1000000000000L);
        start();
        // The icon width in list view, kept for comparison with the thumbnail view.
        int listWidth = grid.getAdapter().getView(0, null, grid).findViewById(R.id.file_icon).getLayoutParams().width;

        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(sd, "p.png"))) {
            image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        write(new File(sd, "v.mp4"), "no frames");
        write(new File(sd, "x.apk"), "no package");
        menu(activity, R.id.menu_view);
        // List view is row 1 and is checked by default; row 0 is the thumbnail view.
        assertTrue(checked(dialog(), 1));
        choose(0);
        int png = at(grid, "p.png");
        android.graphics.drawable.Drawable thumbnail = ((android.widget.ImageView) grid.getAdapter()
                .getView(png, null, grid).findViewById(R.id.file_icon)).getDrawable();
        // The 300 x 200 image has its longer side scaled to 130.
        assertEquals(130, ((android.graphics.drawable.BitmapDrawable) thumbnail).getBitmap().getWidth());
        View apk = grid.getAdapter().getView(at(grid, "x.apk"), null, grid);
        assertEquals("x.apk", ((TextView) apk.findViewById(R.id.file_name)).getText().toString());
        // x.apk isn't a package, so it shows its file name and the file_apk icon, as
        // getUninstallAPKIcon's fallback gives.
        assertEquals(R.drawable.file_apk, shadowOf(((android.widget.ImageView) apk.findViewById(R.id.file_icon))
                .getDrawable()).getCreatedFromResId());
        View video = grid.getAdapter().getView(at(grid, "v.mp4"), null, grid);
        // A video with no frames gets no thumbnail and shows the missing-video icon.
        assertEquals(R.drawable.ic_missing_thumbnail_video, shadowOf(((android.widget.ImageView) video
                .findViewById(R.id.file_icon)).getDrawable()).getCreatedFromResId());
        for (String added : new String[] { "p.png", "v.mp4", "x.apk" }) {
            new File(sd, added).delete();
        }
        menu(activity, R.id.menu_view);
        choose(0);
        int thumbnailWidth = grid.getAdapter().getView(0, null, grid).findViewById(R.id.file_icon).getLayoutParams().width;
        assertTrue(thumbnailWidth > listWidth);
        menu(activity, R.id.menu_view);
        assertTrue(checked(dialog(), 0));
        assertFalse(checked(dialog(), 2));
        // Row 2 turns on hidden files: .h now appears, and the order is by name.
        choose(2);
        assertEquals(Arrays.asList(".h", "a.zip", "b.txt", "c.avi"), names(grid));
        menu(activity, R.id.menu_view);
        choose(1);
        // Back in list view the icon is list-sized again, and hidden files stay shown.
        assertEquals(listWidth, grid.getAdapter().getView(0, null, grid).findViewById(R.id.file_icon).getLayoutParams().width);

        menu(activity, R.id.menu_sort);
        assertTrue(checked(dialog(), 0));
        // The sizes are 0, 1, 3 and 5 bytes, so sort 1 is by size, smallest first.
        choose(1);
        assertEquals(Arrays.asList(".h", "c.avi", "a.zip", "b.txt"), names(grid));
        menu(activity, R.id.menu_sort);
        // Sort 2 is by extension: avi, h, txt, zip.
        choose(2);
        assertEquals(Arrays.asList("c.avi", ".h", "b.txt", "a.zip"), names(grid));
        menu(activity, R.id.menu_sort);
        // Sort 3 is by time; b.txt was given an earlier modification time and comes first.
        choose(3);
        assertEquals("b.txt", names(grid).get(0));
        menu(activity, R.id.menu_sort);
        // The dialog checks only the sort in use.
        assertTrue(checked(dialog(), 3));
        assertFalse(checked(dialog(), 0));
    }

    @Test
    public void newFileAndFolderAskBeforeReplacing() throws Exception {
        write(new File(sd, "keep.txt"), "keep");
        start();
        menu(activity, R.id.menu_new_file);
        // The name is trimmed.
        press(R.id.button_1, "  n.txt ");
        assertTrue(new File(sd, "n.txt").isFile());
        assertEquals(activity.getString(R.string.create_file_success), toast());

        write(new File(sd, "n.txt"), "old");
        menu(activity, R.id.menu_new_file);
        press(R.id.button_1, "n.txt");
        // An existing name asks before replacing: button 2 keeps the old content, and button 1
        // replaces it with an empty file.
        assertEquals(activity.getString(R.string.file_exites),
                TestSupport.message());
        press(R.id.button_2, null);
        assertEquals("old", read(new File(sd, "n.txt")));
        menu(activity, R.id.menu_new_file);
        press(R.id.button_1, "n.txt");
        press(R.id.button_1, null);
        assertEquals("", read(new File(sd, "n.txt")));

        menu(activity, R.id.menu_new_dir);
        press(R.id.button_1, " d ");
        assertTrue(new File(sd, "d").isDirectory());
        menu(activity, R.id.menu_new_dir);
        press(R.id.button_1, "d");
        press(R.id.button_1, null);
        // Replacing a folder with a folder leaves a folder.
        assertTrue(new File(sd, "d").isDirectory());
        assertEquals(Arrays.asList("d", "keep.txt", "n.txt"), names(grid));

        // A blank name is the folder itself: the question comes, and the folder and its files stay.
        menu(activity, R.id.menu_new_file);
        press(R.id.button_1, " ");
        press(R.id.button_1, null);
        assertTrue(sd.isDirectory());
        assertEquals("keep", read(new File(sd, "keep.txt")));
    }

    @Test
    public void copyAndCutPasteWithCopyNames() throws Exception {
        write(new File(sd, "a.txt"), "a");
        new File(sd, "z").mkdir();
        start();
        assertTrue(longPress(grid, 0));
        choose(0);
        click(activity, R.id.btn_paste);
        click(activity, R.id.btn_paste);
        String copy = activity.getString(R.string.copy);
        // Two copies in the same folder take the copy prefix, then the prefix with (2), and the
        // grid sorts them by name.
        assertEquals(Arrays.asList("a.txt", copy + " (2) a.txt", copy + " a.txt", "z"), names(grid));
        assertEquals(activity.getString(R.string.copy_file_success), toast());
        // The copy's progress dialog uses the username key, and mHandler has set its text to the
        // copying message and the file name.
        assertEquals(activity.getString(R.string.copying) + " a.txt",
                shadowOf(activity.getProgressDialog(R.string.username)).getMessage().toString());

        longPress(grid, 0);
        choose(1);
        // Index 3 is folder z, after the two copies.
        tap(grid, 3);
        menu(activity, R.id.menu_paste);
        assertEquals("a", read(new File(sd, "z/a.txt")));
        assertFalse(new File(sd, "a.txt").exists());
        assertEquals(activity.getString(R.string.cut_file_success), toast());
    }

    @Test
    public void folderActions() throws Exception {
        write(new File(sd, "f/x.txt"), "x");
        write(new File(sd, "g/y.txt"), "y");
        start();
        longPress(grid, 0);
        choose(0);
        // Copies f and enters g; item 2 of the long-press menu then pastes f into g.
        tap(grid, 1);
        longPress(grid, 0);
        choose(2);
        assertEquals("x", read(new File(sd, "g/f/x.txt")));
        click(activity, R.id.btn_back);

        longPress(grid, 1);
        // For a folder, 3 renames, 4 deletes, 5 opens it in the browser, 6 makes a shortcut and 7
        // shows its info.
        choose(3);
        press(R.id.button_1, "h");
        assertEquals(Arrays.asList("f", "h"), names(grid));

        longPress(grid, 1);
        choose(5);
        assertEquals(new File(sd, "h").getPath(), text(activity, R.id.file_path));
        click(activity, R.id.btn_back);

        longPress(grid, 0);
        choose(6);
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The folder's shortcut carries the pick-directory action and the folder's path.
        assertEquals(Constant.ACTION_PICK_DIRECTORY, target.getAction());
        assertEquals(new File(sd, "f").getPath(), target.getData().getPath());

        longPress(grid, 0);
        choose(7);
        assertTrue(TestSupport.message()
                .contains(new File(sd, "f").getPath()));

        longPress(grid, 0);
        choose(4);
        press(R.id.button_1, null);
        assertFalse(new File(sd, "f").exists());
        assertEquals(Arrays.asList("h"), names(grid));
        assertEquals(activity.getString(R.string.delete_success), toast());
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The wallpaper service stands for the device's; Robolectric's own fails on SDK 35. */
    @org.robolectric.annotation.Implements(android.app.WallpaperManager.class)
    public static class WallpaperService {
        /**
         * -1 until setStream runs; after that, the number of bytes it received.
         */
        static int size = -1;

        @org.robolectric.annotation.Implementation
        protected int setStream(java.io.InputStream data, android.graphics.Rect crop, boolean backup, int which)
                throws java.io.IOException {
            size = data.readAllBytes().length;
            // A non-zero id, as a successful setStream returns.
            return 1;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = { WallpaperService.class, TestSupport.DeviceSpinner.class })
    public void fileActionsByType() throws Exception {
        File image = new File(sd, "p.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        write(new File(sd, "q.pdf"), "%PDF");
        write(new File(sd, "t.txt"), "text");
        start();
        List<String> names = names(grid);
        assertEquals(Arrays.asList("p.png", "q.pdf", "t.txt"), names);

        // Menu indices differ by type: for an image, 6 sets the wallpaper, 7 shares and 8 makes a
        // shortcut.
        longPress(grid, 0);
        choose(6);
        assertEquals(activity.getString(R.string.set_wallpaper_successfully), toast());
        // The whole PNG reached the wallpaper service.
        assertEquals(image.length(), WallpaperService.size);
        longPress(grid, 0);
        choose(7);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        longPress(grid, 0);
        choose(8);
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Uri.fromFile(image), ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData());

        // For a text file, 6 edits, 5 opens its viewer and 8 makes a shortcut.
        longPress(grid, 2);
        choose(6);
        Intent edit = nextStarted();
        assertEquals(EditTextActivity.class.getName(), edit.getComponent().getClassName());
        longPress(grid, 2);
        choose(5);
        assertEquals(BrowseTextActivity.class.getName(), nextStarted().getComponent().getClassName());
        longPress(grid, 2);
        choose(8);
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1)
                .getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut's intent must resolve to an exported viewer so the launcher can start it;
        // started with that intent, the viewer shows the file's path.
        android.content.pm.ActivityInfo viewer = activity.getPackageManager().resolveActivity(launch, 0).activityInfo;
        assertEquals(BrowseTextActivity.class.getName(), viewer.name);
        assertTrue(viewer.exported);
        BrowseTextActivity text = Robolectric.buildActivity(BrowseTextActivity.class, launch).setup().get();
        run();
        assertEquals(new File(sd, "t.txt").getPath(), text(text, R.id.file_path));

        // For the pdf, 6 shares with its MIME type, 3 renames and 4 deletes.
        longPress(grid, 1);
        choose(6);
        assertEquals("application/pdf",
                ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        longPress(grid, 1);
        choose(3);
        press(R.id.button_1, "r.pdf");
        assertTrue(new File(sd, "r.pdf").exists());
        longPress(grid, 1);
        choose(4);
        press(R.id.button_1, null);
        assertEquals(Arrays.asList("p.png", "t.txt"), names(grid));
    }

    @Test
    public void tapOpensEachTypeWithItsViewer() throws Exception {
        for (String name : new String[] { "a.htm", "b.html", "c.3gp", "d.mp4", "e.pdf", "f.txt" }) {
            write(new File(sd, name), "x");
        }
        start();
        // In name order: the htm files go to the HTML viewer, 3gp and mp4 to the video player, txt
        // to the text viewer, and the pdf to an implicit view intent with its MIME type.
        String[] viewers = { BrowserHtmlActivity.class.getName(), BrowserHtmlActivity.class.getName(),
                BrowseVideoActivity.class.getName(), BrowseVideoActivity.class.getName(), null,
                BrowseTextActivity.class.getName() };
        for (int i = 0; i < viewers.length; i++) {
            tap(grid, i);
            Intent intent = nextStarted();
            assertEquals(Uri.fromFile(new File(sd, names(grid).get(i))), intent.getData());
            if (viewers[i] == null) {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals("application/pdf", intent.getType());
            } else {
                assertEquals(viewers[i], intent.getComponent().getClassName());
            }
        }
        // With activities checked, an implicit intent that no app takes throws
        // ActivityNotFoundException, so openFile shows its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(grid, 4);
        assertEquals(activity.getString(R.string.dont_open_file), toast());
    }

    @Test
    public void multiSelectCopyCutAndDelete() throws Exception {
        write(new File(sd, "a.txt"), "a");
        write(new File(sd, "b.txt"), "b");
        write(new File(sd, "c.txt"), "c");
        new File(sd, "to").mkdir();
        start();
        click(activity, R.id.btn_multi);
        assertEquals(activity.getString(R.string.cancel), ((TextView) activity.findViewById(R.id.btn_multi)).getText());
        tap(grid, 0);
        tap(grid, 1);
        tap(grid, 2);
        // A second tap deselects c.txt, which leaves two selected.
        tap(grid, 2);
        assertEquals(2, Clipboard.size());
        // In multi-select mode the paste button puts the selection on the clipboard as a copy.
        click(activity, R.id.btn_paste);
        assertTrue(Clipboard.isCopy());
        // Index 3 is the folder to.
        tap(grid, 3);
        click(activity, R.id.btn_paste);
        assertEquals(Arrays.asList("a.txt", "b.txt"), names(grid));
        click(activity, R.id.btn_home);

        menu(activity, R.id.menu_multi);
        tap(grid, 0);
        menu(activity, R.id.menu_option);
        choose(1);
        assertTrue(Clipboard.isCut());
        tap(grid, 3);
        click(activity, R.id.btn_paste);
        // a.txt already exists in to, so the moved file takes the copy prefix.
        assertEquals("a", read(new File(sd, "to/" + activity.getString(R.string.copy) + " a.txt")));
        assertFalse(new File(sd, "a.txt").exists());
        click(activity, R.id.btn_home);

        click(activity, R.id.btn_multi);
        tap(grid, 0);
        tap(grid, 1);
        // In multi-select mode the search button deletes the selection once confirmed.
        click(activity, R.id.btn_search);
        press(R.id.button_1, null);
        assertEquals(Arrays.asList("to"), names(grid));

        click(activity, R.id.btn_multi);
        tap(grid, 0);
        menu(activity, R.id.menu_option);
        // Option 2 deletes, and the confirmed delete removes a folder with its contents.
        choose(2);
        press(R.id.button_1, null);
        assertFalse(new File(sd, "to").exists());
    }

    @Test
    public void cancellingTheProgressStopsACopyAndLeavesNoPart() throws Exception {
        // A large file, so the copy has something to stop in.
        write(new File(sd, "big.txt"), new String(new char[100000]).replace('\0', 'x'));
        new File(sd, "to").mkdir();
        start();
        longPress(grid, 0);
        choose(0);
        tap(grid, 1);
        activity.findViewById(R.id.btn_paste).performClick();
        // Cancelling the copy's dialog goes through onCancelListener to cancelProcess; the copy
        // stops and leaves no partial file.
        activity.getProgressDialog(R.string.username).cancel();
        run();
        assertFalse(new File(sd, "to/big.txt").exists());
        assertEquals(activity.getString(R.string.copy_file_unsuccess), toast());
    }

    @Test
    public void removeAdsSpendsPointsOrRefuses() throws Exception {
        start();
        View banner = activity.findViewById(R.id.adView);
        // The tip appears while the banner is shown.
        assertEquals(activity.getString(R.string.remove_ads_tip), toast());
        menu(activity, R.id.menu_remove_ad);
        // Option 0 spends AD_SPEND_AMOUNT and hides the banner for this run; option 1 spends
        // AD_ALWAY_SPEND_AMOUNT and hides it for good. With 0 points both are refused.
        choose(0);
        assertTrue(TestSupport.message()
                .contains(activity.getString(R.string.my_score, 0)));
        assertEquals(View.VISIBLE, banner.getVisibility());
        menu(activity, R.id.menu_remove_ad);
        choose(1);
        assertEquals(View.VISIBLE, banner.getVisibility());

        AppOffersManager.awardPoints(activity, BaseActivity.AD_SPEND_AMOUNT);
        menu(activity, R.id.menu_remove_ad);
        choose(0);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, AppOffersManager.getPoints(activity));
        // A one-off removal isn't stored, so a new start shows the banner again.
        assertEquals(View.VISIBLE, start().findViewById(R.id.adView).getVisibility());

        AppOffersManager.awardPoints(activity, BaseActivity.AD_ALWAY_SPEND_AMOUNT);
        menu(activity, R.id.menu_remove_ad);
        choose(1);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        ShadowToast.reset();
        // The lasting removal is stored through saveDislayADs, so the banner stays hidden and the
        // tip isn't shown.
        assertEquals(View.GONE, start().findViewById(R.id.adView).getVisibility());
        assertEquals(null, toast());
    }

    @Test
    public void menuReachesOffersFeedbackLanSharingAndSearch() throws Exception {
        start();
        menu(activity, R.id.menu_app_recommend);
        // Offers and feedback each answer with a toast.
        assertTrue(toast().contains("offers"));
        menu(activity, R.id.menu_feedback);
        assertTrue(toast().contains("feedback"));
        menu(activity, R.id.menu_lan_sharing);
        assertEquals(LanSharingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Records what onSearchRequested hands to the search UI. */
    public static class SearchSpy extends ResourceActivity {
        android.os.Bundle appData;

        @Override
        public void startSearch(String query, boolean select, android.os.Bundle appData, boolean global) {
            // Only records appData; no search UI is opened.
            this.appData = appData;
        }
    }

    @Test
    public void searchHandsTheCurrentFolderToTheSearchUi() throws Exception {
        new File(sd, "A").mkdir();
        SearchSpy spy = Robolectric.buildActivity(SearchSpy.class).setup().get();
        run();
        GridView spyGrid = spy.findViewById(R.id.resource_grid);
        tap(spyGrid, 0);
        shadowOf(spy).clickMenuItem(R.id.menu_search);
        // The current folder goes to the search as current_file in appData.
        assertEquals(new File(sd, "A"), spy.appData.getSerializable("current_file"));
        spy.appData = null;
        spy.findViewById(R.id.btn_search).performClick();
        // The search button hands over appData too.
        assertNotNull(spy.appData);
    }

    @Test
    public void shortcutIsOfferedOnTheFirstStartOnly() throws Exception {
        start();
        assertEquals(activity.getString(R.string.create_shortcut_message),
                TestSupport.message());
        press(R.id.button_1, null);
        // Accepting broadcasts a shortcut whose target is ResourceActivity.
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ResourceActivity.class.getName(), target.getComponent().getClassName());
        start();
        // The flag was stored before the dialog appeared, so a second start offers nothing.
        assertEquals(null, dialog());
    }
}

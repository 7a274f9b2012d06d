/*
 * Drives SearchResultActivity under Robolectric through the search intent it receives, then checks
 * the grid it fills, the dialogs its items open and the activities it starts. Every test starts
 * from the fixed file tree setUp writes. It then calls search(), which builds the activity anew,
 * runs its queued tasks and replaces the activity and grid fields the assertions read. The
 * TestSupport helpers drive menus, dialog entries and buttons and run queued tasks after each
 * action, so every assertion sees a settled list.
 */
package net.cybelia.resource;

import static net.cybelia.resource.TestSupport.choose;
import static net.cybelia.resource.TestSupport.longPress;
import static net.cybelia.resource.TestSupport.menu;
import static net.cybelia.resource.TestSupport.names;
import static net.cybelia.resource.TestSupport.pasteInto;
import static net.cybelia.resource.TestSupport.press;
import static net.cybelia.resource.TestSupport.run;
import static net.cybelia.resource.TestSupport.tap;
import static net.cybelia.resource.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import net.cybelia.resource.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

    /**
     * The SD card folder from TestSupport.sdcard(), emptied and refilled before every test.
     */
    private File sd;
    /**
     * Set by every call to search(); a later search replaces this and grid, so assertions after it
     * read the new screen.
     */
    private SearchResultActivity activity;
    private GridView grid;

    /** Records what onSearchRequested hands to the search UI. */
    public static class SearchSpy extends SearchResultActivity {
        Bundle appData;

        /**
         * Does not call the superclass, so no search UI opens and the bundle stays readable by the
         * test.
         */
        @Override
        public void startSearch(String query, boolean select, Bundle appData, boolean global) {
            this.appData = appData;
        }
    }

    @Before
    public void setUp() throws Exception {
        sd = TestSupport.sdcard();
        // The contents make these files 1, 2 and 3 bytes long; the rest are empty.
        write(new File(sd, "notes one.txt"), "1");
        write(new File(sd, "sub/one notes.md"), "12");
        write(new File(sd, "sub/other.txt"), "123");
        // This file sits inside a folder whose own name matches; the tests never expect it among
        // the results.
        write(new File(sd, "one-dir/one inside.txt"), "");
        // This hidden file matches "one" but is listed only after the view option for hidden
        // files. The png below it, inside a hidden folder, is listed from the start.
        write(new File(sd, ".one hidden.txt"), "");
        write(new File(sd, ".hid/one.png"), "");
    }

    /** Started as ResourceActivity.onSearchRequested hands it to the search UI. */
    private SearchResultActivity search(String keywords, File folder) {
        Bundle appData = new Bundle();
        appData.putSerializable("current_file", folder);
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, keywords)
                .putExtra(SearchManager.APP_DATA, appData);
        // setup() runs the creation lifecycle; run() completes whatever tasks the activity queued
        // meanwhile, so the grid holds results when read.
        activity = Robolectric.buildActivity(SearchSpy.class, intent).setup().get();
        run();
        grid = activity.findViewById(R.id.resource_grid);
        return activity;
    }

    @Test
    public void listsNamesHoldingEveryWordBelowTheFolder() throws Exception {
        // Both words must appear, in any order and at any depth: "notes one.txt" at the top and
        // "one notes.md" in sub match, while "other.txt" does not.
        search("one notes", sd);
        assertEquals(Arrays.asList("notes one.txt", "one notes.md"), names(grid));
        // The path bar shows the keywords instead of a folder path.
        assertEquals(activity.getString(R.string.search_keywords, "one notes"),
                ((TextView) activity.findViewById(R.id.file_path)).getText().toString());

        search("one", sd);
        assertEquals(Arrays.asList("notes one.txt", "one notes.md", "one-dir", "one.png"), names(grid));
        // Entry 2 of the view dialog adds ".one hidden.txt", which sorts first because '.' comes
        // before letters.
        menu(activity, R.id.menu_view);
        choose(2);
        assertEquals(Arrays.asList(".one hidden.txt", "notes one.txt", "one notes.md", "one-dir", "one.png"), names(grid));

        // Searching from sub leaves out matches in its sibling folders.
        search("one", new File(sd, "sub"));
        assertEquals(Arrays.asList("one notes.md"), names(grid));
        // An empty query lists nothing.
        search("", sd);
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void tapOpensAFolderInTheBrowserAndAFileInItsViewer() throws Exception {
        // The results are in name order: 0 notes one.txt, 1 one notes.md, 2 one-dir, 3 one.png.
        search("one", sd);
        // A folder result opens ResourceActivity on that folder, with the pick-directory action
        // and a file Uri.
        tap(grid, 2);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Constant.ACTION_PICK_DIRECTORY, browse.getAction());
        assertEquals(Uri.fromFile(new File(sd, "one-dir")), browse.getData());
        assertEquals(ResourceActivity.class.getName(), browse.getComponent().getClassName());
        // A .txt result opens the text viewer instead.
        tap(grid, 0);
        assertEquals(BrowseTextActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void itemActionsOnResults() throws Exception {
        search("one", sd);
        // Entry 3 renames: the new name goes into the dialog's input and button_1 confirms. The
        // new name still holds "one", so the file stays listed at the same place.
        assertTrue(longPress(grid, 1));
        choose(3);
        press(R.id.button_1, "one renamed.md");
        assertEquals(Arrays.asList("notes one.txt", "one renamed.md", "one-dir", "one.png"), names(grid));

        // For a folder, entry 7 shows a message holding its path, entry 6 broadcasts a shortcut
        // that reopens it in pick-directory mode, and entry 4 deletes it after confirmation.
        longPress(grid, 2);
        choose(7);
        assertTrue(TestSupport.message().contains(new File(sd, "one-dir").getPath()));
        longPress(grid, 2);
        choose(6);
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Constant.ACTION_PICK_DIRECTORY,
                ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getAction());
        longPress(grid, 2);
        choose(4);
        press(R.id.button_1, null);
        assertFalse(new File(sd, "one-dir").exists());
        assertEquals(Arrays.asList("notes one.txt", "one renamed.md", "one.png"), names(grid));

        // A file's entries differ: 6 opens the editor, 7 starts a chooser, 5 starts an activity on
        // the file's Uri, and 4 deletes.
        longPress(grid, 0);
        choose(6);
        assertEquals(EditTextActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        longPress(grid, 0);
        choose(7);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        longPress(grid, 2);
        choose(5);
        assertEquals(Uri.fromFile(new File(sd, ".hid/one.png")), shadowOf(activity).getNextStartedActivity().getData());
        longPress(grid, 2);
        choose(4);
        press(R.id.button_1, null);
        assertEquals(Arrays.asList("notes one.txt", "one renamed.md"), names(grid));

        // Entry 1 puts the file in the clipboard as a cut, so pasting into sub moves it rather
        // than copies it.
        longPress(grid, 0);
        choose(1);
        pasteInto(new File(sd, "sub"));
        assertTrue(new File(sd, "sub/notes one.txt").exists());
        assertFalse(new File(sd, "notes one.txt").exists());
    }

    @Test
    public void multiSelectCopiesForTheBrowserAndDeletes() throws Exception {
        search("one", sd);
        // With multi-select on, taps select instead of opening, and btn_paste copies the selected
        // results to the clipboard.
        activity.findViewById(R.id.btn_multi).performClick();
        tap(grid, 0);
        tap(grid, 1);
        activity.findViewById(R.id.btn_paste).performClick();
        assertTrue(Clipboard.isCopy());
        assertEquals(2, Clipboard.size());
        // Pasting into one-dir puts copies of both next to the file already there.
        ResourceActivity browser = pasteInto(new File(sd, "one-dir"));
        assertEquals(Arrays.asList("notes one.txt", "one inside.txt", "one notes.md"),
                names((GridView) browser.findViewById(R.id.resource_grid)));

        // The multi-select menu entry with entry 1 of the option dialog cuts the selection
        // instead.
        menu(activity, R.id.menu_multi);
        tap(grid, 0);
        menu(activity, R.id.menu_option);
        choose(1);
        assertTrue(Clipboard.isCut());

        // Here btn_search deletes the selection after confirmation: positions 0 and 3 are notes
        // one.txt and the png in .hid. The copies pasted into one-dir never show up in these
        // results.
        activity.findViewById(R.id.btn_multi).performClick();
        tap(grid, 0);
        tap(grid, 3);
        activity.findViewById(R.id.btn_search).performClick();
        press(R.id.button_1, null);
        assertFalse(new File(sd, "notes one.txt").exists());
        assertFalse(new File(sd, ".hid/one.png").exists());
        assertEquals(Arrays.asList("one notes.md", "one-dir"), names(grid));
    }

    @Test
    public void sortHomeAndSearchAgain() throws Exception {
        search("one", sd);
        menu(activity, R.id.menu_sort);
        // With sort entry 1 the order follows the byte counts written in setUp (0, 1, 2), with the
        // folder last.
        choose(1);
        assertEquals(Arrays.asList("one.png", "notes one.txt", "one notes.md", "one-dir"), names(grid));
        menu(activity, R.id.menu_view);
        // View entry 0 makes icons wider than 48dp; density turns the dp into the pixels the
        // layout width holds.
        choose(0);
        assertTrue(grid.getAdapter().getView(0, null, grid).findViewById(R.id.file_icon).getLayoutParams().width
                > 48 * activity.getResources().getDisplayMetrics().density);

        // A file added after the search shows only once btn_home runs the search again, and the
        // list comes back in name order.
        write(new File(sd, "one more.txt"), "");
        activity.findViewById(R.id.btn_home).performClick();
        run();
        assertEquals(Arrays.asList("notes one.txt", "one more.txt", "one notes.md", "one-dir", "one.png"), names(grid));

        // The search menu reaches SearchSpy.startSearch with the searched folder, so a new search
        // starts from there.
        menu(activity, R.id.menu_search);
        assertEquals(sd, ((SearchSpy) activity).appData.getSerializable("current_file"));
        ((SearchSpy) activity).appData = null;
        // appData was cleared just above, so this proves btn_search hands over the folder by
        // itself.
        activity.findViewById(R.id.btn_search).performClick();
        assertEquals(sd, ((SearchSpy) activity).appData.getSerializable("current_file"));
        // Back finishes the results screen.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}

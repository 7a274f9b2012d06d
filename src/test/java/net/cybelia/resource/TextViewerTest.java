/*
 * Exercises the text reader: TextUtils splitting a file into numbered pages, the
 * BrowseTextActivity viewer that pages by popup controls, swipes and a spinner and remembers its
 * page, and the EditTextActivity editor that rewrites one page. setUp writes a fresh three-page
 * file before every test, and open points each activity's intent at that file, so every test
 * starts from the same contents. The lengths in pages are derived from the screen size, and the
 * assertions expect TextUtils to split the file at exactly those lengths.
 */
package net.cybelia.resource;

import static net.cybelia.resource.TestSupport.read;
import static net.cybelia.resource.TestSupport.run;
import static net.cybelia.resource.TestSupport.text;
import static net.cybelia.resource.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import net.cybelia.resource.provider.FileColumn;
import net.cybelia.resource.util.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = TestSupport.DeviceSpinner.class)
public class TextViewerTest {

    /**
     * The book written by setUp; open puts its Uri on every intent.
     */
    private File file;
    /**
     * Expected page texts, indexed from 0, while the activities and TextUtils number pages from 1.
     */
    private String[] pages;

    /** A GBK file of three pages, the last one shorter. */
    @Before
    public void setUp() throws Exception {
        File sd = TestSupport.sdcard();
        android.util.DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // One page is expected to hold width times height over 512 bytes; for example, a size of
        // 751 gives 375 repeats of the two-byte character plus one single-byte letter, so page 0
        // is 751 bytes like page 1.
        int size = screen.widthPixels * screen.heightPixels / 512;
        // Page 1 is size one-byte letters and page 2 is only two, so the last page comes out
        // short.
        pages = new String[] { repeat("\u4e00", size / 2) + (size % 2 == 1 ? "a" : ""), repeat("b", size), "cc" };
        file = write(new File(sd, "book.txt"), pages[0] + pages[1] + pages[2]);
    }

    private static String repeat(String s, int n) {
        return new String(new char[n]).replace("\0", s);
    }

    /**
     * setup() drives the activity through create, start, resume and visible before run() is
     * called, so the caller gets a laid-out, resumed activity.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        intent.setData(Uri.fromFile(file));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        run();
        return controller;
    }

    @Test
    public void textUtilsPagesAndClamps() throws Exception {
        TextUtils text = new TextUtils(RuntimeEnvironment.getApplication(), file.getPath());
        // Only three pages are expected, so the short tail must form its own page rather than
        // being merged into page 2.
        assertEquals(3, text.mPageCount);
        assertEquals(pages[0], text.getStringByPage(1));
        assertEquals(pages[2], text.getStringByPage(3));
        // A page number past the count is expected to give the last page instead of failing.
        assertEquals(pages[2], text.getStringByPage(9));
        // The saved page is longer than the old one, and reading it back through the same instance
        // must give the new text.
        assertTrue(text.saveStringToPage(3, "cccc"));
        assertEquals("cccc", text.getStringByPage(3));
        text.close();
    }

    /** A finger's touches sent to the window across the text: a tap where from and to are one. */
    private void touch(Activity activity, float from, float to) {
        int[] at = new int[2];
        // The text view's window position lets every event land 10 pixels below its top, while x
        // is passed as a raw window coordinate.
        activity.findViewById(R.id.file_detail).getLocationInWindow(at);
        android.view.View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, at[1] + 10, 0));
        // Only a swipe gets a move event, at the midpoint, so the gesture runs down, move, up at
        // 0, 10 and 20 ms.
        if (from != to) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, at[1] + 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, at[1] + 10, 0));
        run();
    }

    @Test
    public void viewerPagesRemembersThePageAndOpensTheEditor() throws Exception {
        ActivityController<BrowseTextActivity> controller = open(BrowseTextActivity.class, new Intent());
        BrowseTextActivity activity = controller.get();
        assertEquals(file.getPath(), text(activity, R.id.file_path));
        assertEquals(pages[0], text(activity, R.id.file_detail));
        Spinner spinner = activity.findViewById(R.id.spinner_page);
        assertEquals(3, spinner.getAdapter().getCount());
        // Spinner positions start at 0, so position 1 must carry the current_page string filled
        // with page 2 of 3.
        assertEquals(activity.getString(R.string.current_page, "2", "3"), spinner.getAdapter().getItem(1));

        // After these two taps the controls popup is expected to be showing, and each later tap
        // toggles it.
        touch(activity, 10, 10);
        touch(activity, 10, 10);
        PopupWindow controls = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(controls.isShowing());
        // Idling the main looper 5.5 seconds must hide the popup by itself, so the viewer hides it
        // on a delay shorter than that.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5500));
        assertFalse(controls.isShowing());
        touch(activity, 10, 10);
        assertTrue(controls.isShowing());
        touch(activity, 10, 10);
        assertFalse(controls.isShowing());
        // A popup hidden by a tap must stay hidden when the earlier hide delay runs out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5500));
        assertFalse(controls.isShowing());
        touch(activity, 10, 10);
        // Going back from page 1 is refused with the has_first_page toast.
        controls.getContentView().findViewById(R.id.page_previous).performClick();
        assertEquals(activity.getString(R.string.has_first_page), ShadowToast.getTextOfLatestToast());
        controls.getContentView().findViewById(R.id.page_next).performClick();
        run();
        assertEquals(pages[1], text(activity, R.id.file_detail));
        // A leftward swipe from x 300 to 100 moves forward one page; the same swipe on the last
        // page only gives the has_last_page toast, and a rightward swipe goes back.
        touch(activity, 300, 100);
        assertEquals(pages[2], text(activity, R.id.file_detail));
        touch(activity, 300, 100);
        assertEquals(activity.getString(R.string.has_last_page), ShadowToast.getTextOfLatestToast());
        touch(activity, 100, 300);
        assertEquals(pages[1], text(activity, R.id.file_detail));
        controller.pause().stop().destroy();

        // A new viewer on the same file must reopen at page 2, shown both in the text and in the
        // spinner, so the page survives destroy.
        activity = open(BrowseTextActivity.class, new Intent()).get();
        assertEquals(pages[1], text(activity, R.id.file_detail));
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_page)).getSelectedItemPosition());
        shadowOf(activity).clickMenuItem(R.id.menu_edit_text);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTextActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is started with the 1-based page number in the page extra, and the viewer
        // finishes.
        assertEquals(2, edit.getIntExtra("page", 0));
        assertTrue(activity.isFinishing());

        activity = open(BrowseTextActivity.class, new Intent()).get();
        shadowOf(activity).clickMenuItem(R.id.menu_back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editorSavesOnePageAndKeepsTheRest() throws Exception {
        // The page extra picks which page the editor loads.
        EditTextActivity activity = open(EditTextActivity.class, new Intent().putExtra("page", 2)).get();
        assertEquals(pages[1], text(activity, R.id.file_detail));
        ((TextView) activity.findViewById(R.id.file_detail)).setText("NEW");
        activity.findViewById(R.id.btn_save).performClick();
        run();
        assertTrue(read(file).startsWith(pages[0] + "NEW" + pages[2]));

        // Reset only empties the field; the file keeps the saved page.
        activity.findViewById(R.id.btn_reset).performClick();
        assertEquals("", text(activity, R.id.file_detail));
        assertTrue(read(file).startsWith(pages[0] + "NEW" + pages[2]));

        // Browse starts the viewer and finishes the editor.
        activity.findViewById(R.id.btn_browse).performClick();
        assertEquals(BrowseTextActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editorStartsAtTheSavedPageAndReportsAFailedSave() throws Exception {
        // A stored text record for this path with page 3 must be used as the start page when the
        // intent carries no page extra.
        ContentValues values = new ContentValues();
        values.put(FileColumn.TextRecord.PATH, file.getPath());
        values.put(FileColumn.TextRecord.PAGE, 3);
        RuntimeEnvironment.getApplication().getContentResolver().insert(FileColumn.TextRecord.CONTENT_URI, values);
        EditTextActivity activity = open(EditTextActivity.class, new Intent()).get();
        assertEquals(pages[2], text(activity, R.id.file_detail));

        // Closing the editor's private TextUtils by reflection makes the next save fail, which
        // must be reported with the save_file_unsuccess message.
        java.lang.reflect.Field utils = EditTextActivity.class.getDeclaredField("mTextUtils");
        utils.setAccessible(true);
        ((TextUtils) utils.get(activity)).close();
        activity.findViewById(R.id.btn_save).performClick();
        run();
        assertEquals(activity.getString(R.string.save_file_unsuccess), TestSupport.message());
    }
}

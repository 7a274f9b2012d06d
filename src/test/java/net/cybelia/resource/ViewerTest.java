/*
 * Checks the video and HTML viewers, each started with an ACTION_VIEW intent for a file written
 * under the test sdcard folder. Robolectric's shadows record what each activity hands to its
 * VideoView or WebView, and the progress dialog the activity looks up by R.string.home must close
 * once the media is ready.
 */
package net.cybelia.resource;

import static net.cybelia.resource.TestSupport.run;
import static net.cybelia.resource.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private File sd;

    @Before
    public void setUp() throws Exception {
        sd = TestSupport.sdcard();
    }

    @Test
    public void videoPlayerPlaysTheGivenFile() throws Exception {
        // The contents are not a video; the shadowed VideoView plays nothing, so only the path,
        // state and listeners are checked.
        File video = write(new File(sd, "v.mp4"), "not really a video");
        BrowseVideoActivity activity = Robolectric.buildActivity(BrowseVideoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(video))).setup().get();
        ShadowVideoView player = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        assertEquals(video.getPath(), player.getVideoPath());
        // START means the activity called start() on the view right after setting its path.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertTrue(activity.getProgressDialog(R.string.home).isShowing());
        // The prepared listener is called by hand with no player, and it must close the progress
        // dialog.
        player.getOnPreparedListener().onPrepared(null);
        assertFalse(activity.getProgressDialog(R.string.home).isShowing());
        // Completion is expected to show the player_finish toast.
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(activity.getString(R.string.player_finish), ShadowToast.getTextOfLatestToast());

        // A Uri that names no file must give the dont_has_file toast and finish the activity.
        activity = Robolectric.buildActivity(BrowseVideoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("about:"))).setup().get();
        assertEquals(activity.getString(R.string.dont_has_file), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void htmlViewerLoadsTheGivenFile() throws Exception {
        File page = write(new File(sd, "p.html"), "<p>hi</p>");
        BrowserHtmlActivity activity = Robolectric.buildActivity(BrowserHtmlActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(page))).setup().get();
        run();
        // The WebView is expected as the first child of the content frame, that is, set directly
        // as the content view.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The loaded URL must be the file path with the file scheme in front.
        assertEquals("file://" + page.getPath(), shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.getProgressDialog(R.string.home).isShowing());
    }
}

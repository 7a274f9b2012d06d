/*
 * Runs ResourceActivity under Robolectric against a real folder and prints the path bar and every
 * grid entry to standard output. AsyncTasks go to a paused executor that the loop drains together
 * with the main looper, so the listing is complete before anything is printed.
 */
package net.cybelia.resource;

import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the launcher activity under Robolectric on the folder given as -Dsdcard, which stands for
 * the SD card, and prints what the screen shows. Not a test: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Without -Dsdcard the working directory is used; getAbsoluteFile hands the shadow a full
        // path.
        File sdcard = new File(System.getProperty("sdcard", ".")).getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ResourceActivity activity = Robolectric.setupActivity(ResourceActivity.class);
        // Each pass runs the queued tasks and then delivers their main-thread results, which may
        // queue more tasks; it stops once a pass runs none.
        while (executor.runAll() > 0) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        System.out.println("[" + ((TextView) activity.findViewById(R.id.file_path)).getText() + "]");
        GridView grid = activity.findViewById(R.id.resource_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Folders get a "[dir]" prefix as wide as the spaces files get, so the names line up.
            System.out.println((((net.cybelia.resource.vo.FileWrapper) item).isDirectory() ? "[dir]  " : "       ") + item);
        }
    }
}

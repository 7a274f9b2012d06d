package net.cybelia.resource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceActivityTest {

    @Test
    public void startListsTheSdCard() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        System.out.println("SD " + sd);
        sd.mkdirs();
        new File(sd, "b.txt").createNewFile();
        new File(sd, "A").mkdir();
        new File(sd, ".hidden").createNewFile();
        ResourceActivity activity = Robolectric.setupActivity(ResourceActivity.class);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = activity.findViewById(R.id.resource_grid);
        assertEquals(sd.getPath(), ((TextView) activity.findViewById(R.id.file_path)).getText().toString());
        assertEquals(2, grid.getAdapter().getCount());
    }
}

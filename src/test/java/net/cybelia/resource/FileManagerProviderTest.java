/*
 * Drives the app's content provider through a Robolectric ContentResolver for both of its tables,
 * IP records and text records, by table URI and by single-row URI. The tests pin the default
 * order, row-scoped update and delete, and the errors for URIs the provider doesn't handle. column
 * reads back the one column that names each row, so every check compares a list of addresses or
 * paths.
 */
package net.cybelia.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import net.cybelia.resource.provider.FileColumn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileManagerProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Inserts one address with the given time and returns the row's URI, which later calls use to
     * reach only that row.
     */
    private Uri ip(String ip, long time) {
        ContentValues values = new ContentValues();
        values.put(FileColumn.IPRecord.IP, ip);
        values.put(FileColumn.IPRecord.TIME, time);
        return resolver.insert(FileColumn.IPRecord.CONTENT_URI, values);
    }

    private List<String> column(Uri uri, String sortOrder) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = resolver.query(uri, null, null, null, sortOrder);
        while (cursor.moveToNext()) {
            // The first path segment tells the table apart: ip_record rows are named by ip, text
            // records by path.
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(uri.getPathSegments().get(0).equals("ip_record") ? "ip" : "path")));
        }
        cursor.close();
        return values;
    }

    @Test
    public void ipRecordsByTableAndRow() {
        Uri first = ip("server-a", 1);
        ip("server-b", 2);
        // The default order puts the later time first; an explicit sort order overrides it.
        assertEquals(List.of("server-b", "server-a"), column(FileColumn.IPRecord.CONTENT_URI, null));
        assertEquals(List.of("server-a", "server-b"), column(FileColumn.IPRecord.CONTENT_URI, "time asc"));
        assertEquals(List.of("server-a"), column(first, null));

        ContentValues values = new ContentValues();
        values.put(FileColumn.IPRecord.TIME, 3);
        // Raising server-a's time to 3 moves it to the front, so the default order follows time,
        // not insertion.
        assertEquals(1, resolver.update(first, values, null, null));
        assertEquals(List.of("server-a", "server-b"), column(FileColumn.IPRecord.CONTENT_URI, null));
        // A row URI's id and the given selection both apply, so a selection the row fails updates
        // nothing.
        assertEquals(0, resolver.update(first, values, "ip = ?", new String[] { "other" }));

        assertEquals(1, resolver.delete(first, null, null));
        // Only server-b is left after the row delete, so the table delete counts 1.
        assertEquals(1, resolver.delete(FileColumn.IPRecord.CONTENT_URI, null, null));
        assertEquals(List.of(), column(FileColumn.IPRecord.CONTENT_URI, null));
    }

    @Test
    public void textRecordsByTableAndRow() {
        ContentValues values = new ContentValues();
        values.put(FileColumn.TextRecord.PATH, "/a.txt");
        values.put(FileColumn.TextRecord.PAGE, 2);
        Uri row = resolver.insert(FileColumn.TextRecord.CONTENT_URI, values);
        values.put(FileColumn.TextRecord.PATH, "/b.txt");
        resolver.insert(FileColumn.TextRecord.CONTENT_URI, values);
        assertEquals(List.of("/b.txt", "/a.txt"), column(FileColumn.TextRecord.CONTENT_URI, null));
        assertEquals(List.of("/a.txt"), column(row, null));

        ContentValues page = new ContentValues();
        page.put(FileColumn.TextRecord.PAGE, 5);
        // A table URI with no selection touches every row, here both records.
        assertEquals(2, resolver.update(FileColumn.TextRecord.CONTENT_URI, page, null, null));
        assertEquals(1, resolver.update(row, page, null, null));
        // Both rows now have page 5, but the row URI limits the delete to /a.txt.
        assertEquals(1, resolver.delete(row, "page = ?", new String[] { "5" }));
        assertEquals(1, resolver.delete(FileColumn.TextRecord.CONTENT_URI, "path = ?", new String[] { "/b.txt" }));
    }

    @Test
    public void unknownUrisAreRefused() {
        Uri unknown = Uri.parse("content://" + FileColumn.AUTHORITY + "/other");
        try {
            // A path the provider doesn't know is refused with IllegalArgumentException for query,
            // delete and update.
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Inserting into a row URI is refused with an SQLException instead.
            resolver.insert(ContentUris.withAppendedId(FileColumn.IPRecord.CONTENT_URI, 1), new ContentValues());
            fail();
        } catch (android.database.SQLException expected) {
        }
        try {
            resolver.delete(unknown, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.update(unknown, new ContentValues(), null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}

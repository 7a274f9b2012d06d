/*
 * Holds the database file name, the provider authority and, for each of the two tables, its name,
 * column names, content URI and default sort order, so the provider and its clients build queries
 * from the same strings. Each nested class inherits the _ID column from BaseColumns, which the
 * provider uses as the row key.
 */
package net.cybelia.resource.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class FileColumn {
    public static final String DATABASE_NAME = "file_manager.db";
    public static final String AUTHORITY = "net.cybelia.resource.provider.FileManagerProvider";
    
    private FileColumn() {
    }
    /**
     * <pre>
     * IP Record</pre>
     */
    public static final class IPRecord implements BaseColumns {
        private IPRecord() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + IPRecord.TABLE_NAME);

        public static final String TABLE_NAME = "ip_record";
        public static final String IP = "ip";
        public static final String TIME = "time";
        public static final String DEFAULT_SORT_ORDER = TIME + " desc";

    }
    /**
     * <pre>File Record</pre>
     */
    public static final class TextRecord implements BaseColumns {
        private TextRecord() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + TextRecord.TABLE_NAME);

        public static final String TABLE_NAME = "text_record";
        public static final String PATH = "path";
        public static final String PAGE = "page";
        public static final String DEFAULT_SORT_ORDER = PATH+" desc";
    }

}

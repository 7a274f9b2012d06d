/*
 * Serves the two tables of a local SQLite database through the ContentProvider interface. A static
 * UriMatcher turns each URI into a code for either a whole table or a single row (the table name
 * followed by a numeric id). Every operation switches on that code to pick the table, and for a
 * single row it adds an _id condition. The database is opened through DatabaseHelper, created in
 * onCreate, which builds both tables and drops and rebuilds them on upgrade. Writes notify
 * observers of the affected URI, and query registers its cursor for those notifications.
 */
package net.cybelia.resource.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import net.cybelia.resource.R;

public class FileManagerProvider extends ContentProvider {

    private static final String TAG = "FileManagerProvider";

    /**
     * Raising this number makes DatabaseHelper.onUpgrade run on the next open, and that deletes
     * every stored row.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Match codes for sUriMatcher, taken from the generated R class; each is a case label in the
     * switches below, so they must stay distinct compile-time constants.
     */
    private static final int IP_RECORD = R.string.home;

    private static final int IP_RECORD_ID = R.string.username;

    private static final int TEXT_RECORD = R.string.password;

    private static final int TEXT_RECORD_ID = R.string.document;

    private static final UriMatcher sUriMatcher;

    /**
     * Identity projection maps: each requested column is looked up here, and a null projection
     * selects every column listed.
     */
    private static HashMap<String, String> IPRecordMap;

    private static HashMap<String, String> TextRecordMap;

    /**
     * Set in onCreate; the database file itself is only opened on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        switch (sUriMatcher.match(uri)) {
            case IP_RECORD:
                qb.setTables(FileColumn.IPRecord.TABLE_NAME);
                qb.setProjectionMap(IPRecordMap);
                break;
            case IP_RECORD_ID:
                qb.setTables(FileColumn.IPRecord.TABLE_NAME);
                qb.setProjectionMap(IPRecordMap);
                qb.appendWhere(FileColumn.IPRecord._ID + "=" + uri.getPathSegments().get(1));
                break;
            case TEXT_RECORD:
                qb.setTables(FileColumn.TextRecord.TABLE_NAME);
                qb.setProjectionMap(TextRecordMap);
                break;
            case TEXT_RECORD_ID:
                qb.setTables(FileColumn.TextRecord.TABLE_NAME);
                qb.setProjectionMap(TextRecordMap);
                qb.appendWhere(FileColumn.TextRecord._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // If no sort order is specified use the default
        String orderBy;
        // The URI is matched a second time to pick the table's default order: ip_record sorts
        // newest time first, and text_record sorts by path descending.
        if (TextUtils.isEmpty(sortOrder)) {
            switch (sUriMatcher.match(uri)) {
                case IP_RECORD:
                case IP_RECORD_ID:
                    orderBy = FileColumn.IPRecord.DEFAULT_SORT_ORDER;
                    break;
                case TEXT_RECORD:
                case TEXT_RECORD_ID:
                    orderBy = FileColumn.TextRecord.DEFAULT_SORT_ORDER;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // A null argument becomes an empty set; db.insert then uses the ip or path column as its
        // null-column hack, so SQLite can still insert a row whose values are all null.
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        long rowId;
        Uri rowUri = null;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Only table URIs accept inserts: a row URI, an unknown URI or a failed insert (db.insert
        // returns -1) all fall through to the SQLException below.
        switch (sUriMatcher.match(uri)) {
            case IP_RECORD:
                rowId = db.insert(FileColumn.IPRecord.TABLE_NAME, FileColumn.IPRecord.IP, values);
                if (rowId > 0) {
                    // Because _id is declared INTEGER PRIMARY KEY it is the SQLite rowid, so the
                    // returned row id is the new _id, and a URI such as .../ip_record/12 addresses
                    // that row directly.
                    rowUri = ContentUris.withAppendedId(FileColumn.IPRecord.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                break;
            case TEXT_RECORD:
                rowId = db.insert(FileColumn.TextRecord.TABLE_NAME, FileColumn.TextRecord.PATH, values);
                if (rowId > 0) {
                    rowUri = ContentUris.withAppendedId(FileColumn.TextRecord.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                break;
            default:
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        String rowId;
        switch (sUriMatcher.match(uri)) {
            case IP_RECORD:
                count = db.delete(FileColumn.IPRecord.TABLE_NAME, where, whereArgs);
                break;
            case IP_RECORD_ID:
                // For a row URI the id condition is ANDed with the caller's clause, which is
                // wrapped in parentheses so an OR inside it cannot widen the match. For example,
                // id 7 with where "ip=?" gives "_id=7 AND (ip=?)", and whereArgs still fill only
                // the caller's placeholders.
                rowId = uri.getPathSegments().get(1);
                count = db.delete(
                        FileColumn.IPRecord.TABLE_NAME,
                        FileColumn.IPRecord._ID + "=" + rowId + (!TextUtils.isEmpty(where)
                                ? " AND (" + where + ")" : ""), whereArgs);
                break;
            case TEXT_RECORD:
                count = db.delete(FileColumn.TextRecord.TABLE_NAME, where, whereArgs);
                break;
            case TEXT_RECORD_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.delete(
                        FileColumn.TextRecord.TABLE_NAME,
                        FileColumn.TextRecord._ID + "=" + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the given URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        String rowId;
        switch (sUriMatcher.match(uri)) {
            case IP_RECORD:
                count = db.update(FileColumn.IPRecord.TABLE_NAME, values, where, whereArgs);
                break;
            case IP_RECORD_ID:
                // The id condition and the caller's where clause are combined the same way as in
                // delete.
                rowId = uri.getPathSegments().get(1);
                count = db.update(FileColumn.IPRecord.TABLE_NAME, values,
                        FileColumn.IPRecord._ID + "=" + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                        whereArgs);
                break;
            case TEXT_RECORD:
                count = db.update(FileColumn.TextRecord.TABLE_NAME, values, where, whereArgs);
                break;
            case TEXT_RECORD_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.update(FileColumn.TextRecord.TABLE_NAME, values,
                        FileColumn.TextRecord._ID + "=" + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // As in delete, observers are notified whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Creates, opens and versions the file named by FileColumn.DATABASE_NAME.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, FileColumn.DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables get an INTEGER PRIMARY KEY _id, which SQLite assigns automatically when
            // an insert omits it.
            db.execSQL("CREATE TABLE " + FileColumn.IPRecord.TABLE_NAME + " ("
                    + FileColumn.IPRecord._ID + " INTEGER PRIMARY KEY," + FileColumn.IPRecord.IP
                    + " TEXT," + FileColumn.IPRecord.TIME + " INTEGER" + ");");
            db.execSQL("CREATE TABLE " + FileColumn.TextRecord.TABLE_NAME + " ("
                    + FileColumn.TextRecord._ID + " INTEGER PRIMARY KEY," + FileColumn.TextRecord.PATH
                    + " TEXT," + FileColumn.TextRecord.PAGE + " INTEGER" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // Any upgrade discards both tables and their rows, then rebuilds the empty schema
            // through onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + FileColumn.IPRecord.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + FileColumn.TextRecord.TABLE_NAME);
            onCreate(db);
        }
    }

    static {
        // Runs once when the class loads, before any request. The "#" in a pattern matches only a
        // numeric path segment, so a row URI with a non-numeric id gets NO_MATCH and leads to an
        // IllegalArgumentException, or to a SQLException on insert.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher
                .addURI(FileColumn.AUTHORITY, FileColumn.IPRecord.TABLE_NAME, IP_RECORD);
        sUriMatcher.addURI(FileColumn.AUTHORITY, FileColumn.IPRecord.TABLE_NAME + "/#",
                IP_RECORD_ID);
        sUriMatcher.addURI(FileColumn.AUTHORITY, FileColumn.TextRecord.TABLE_NAME, TEXT_RECORD);
        sUriMatcher.addURI(FileColumn.AUTHORITY, FileColumn.TextRecord.TABLE_NAME + "/#",
                TEXT_RECORD_ID);
        IPRecordMap = new HashMap<String, String>();
        IPRecordMap.put(FileColumn.IPRecord._ID, FileColumn.IPRecord._ID);
        IPRecordMap.put(FileColumn.IPRecord.IP, FileColumn.IPRecord.IP);
        IPRecordMap.put(FileColumn.IPRecord.TIME, FileColumn.IPRecord.TIME);
        TextRecordMap = new HashMap<String, String>();
        TextRecordMap.put(FileColumn.TextRecord._ID, FileColumn.TextRecord._ID);
        TextRecordMap.put(FileColumn.TextRecord.PATH, FileColumn.TextRecord.PATH);
        TextRecordMap.put(FileColumn.TextRecord.PAGE, FileColumn.TextRecord.PAGE);
    }

}

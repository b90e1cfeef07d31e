/*
 * Serves events and threads from SQLite behind a UriMatcher. Each call builds a Rows object, which
 * turns the URI into a table name and a selection, placing any id or call restriction ahead of the
 * caller's selection; the matching SQLite query, insert, update or delete then runs. Every write
 * notifies observers of the whole authority. applyBatch wraps the default per-operation dispatch
 * in one database transaction, so a failing batch leaves nothing applied.
 */
package unique.packagename.events;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The app's store of events and threads (authority ne.jp.otech.sip.db.provider) over SQLite. A
 * batch is applied in one transaction.
 */
public class EventsProvider extends ContentProvider {

    private static final String EVENTS = "events";
    private static final String THREADS = "threads";
    /**
     * The codes are ordered so that every code at or above THREADS_ALL is a threads URI; Rows
     * relies on this to choose the table.
     */
    private static final int EVENTS_ALL = 1;
    private static final int EVENT_ID = 2;
    private static final int CALLS = 3;
    private static final int THREADS_ALL = 4;
    private static final int THREAD_ID = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(EventsContract.AUTHORITY, "events", EVENTS_ALL);
        // "#" matches only numeric segments, so a path such as "events/abc" gets NO_MATCH and is
        // rejected in Rows.
        MATCHER.addURI(EventsContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(EventsContract.AUTHORITY, "calls", CALLS);
        MATCHER.addURI(EventsContract.AUTHORITY, "threads", THREADS_ALL);
        MATCHER.addURI(EventsContract.AUTHORITY, "threads/#", THREAD_ID);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database lazily, on the first getReadableDatabase or
        // getWritableDatabase call.
        mHelper = new SQLiteOpenHelper(getContext(), "events.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Unless the values say otherwise, new events get source_id -1, subtype 0, is_new
                // 0, pay 0, deleted 0 and status 0.
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " source_id INTEGER DEFAULT -1, number TEXT, display_name TEXT,"
                        + " timestamp INTEGER, date INTEGER, type INTEGER, subtype INTEGER DEFAULT 0,"
                        + " direction INTEGER, is_new INTEGER DEFAULT 0, pay INTEGER DEFAULT 0,"
                        + " conf_id TEXT, data1 TEXT, deleted INTEGER DEFAULT 0, status INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " th_number TEXT, th_type INTEGER, th_timestamp INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // version 1 is the only one so far
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Rows rows = new Rows(uri, selection, selectionArgs);
        Cursor cursor = mHelper.getReadableDatabase().query(rows.mTable, projection, rows.mSelection,
                rows.mArgs, null, null, sortOrder);
        // Registers the cursor on the requested URI, so the authority-wide notification sent after
        // each write reaches it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Rows rows = new Rows(uri, null, null);
        // insertOrThrow raises SQLException instead of returning -1 when the row cannot be
        // inserted.
        long id = mHelper.getWritableDatabase().insertOrThrow(rows.mTable, null, values);
        notifyChange();
        // The returned URI comes from the table, not from the given URI. For example, an insert
        // through "calls" returns "events/<id>" and stores whatever type the values hold, because
        // the CALLS restriction applies only to selections.
        return ContentUris.withAppendedId(rows.mTable.equals(EVENTS)
                ? EventsContract.DataColumns.CONTENT_URI : ThreadsContract.DataColumns.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Rows rows = new Rows(uri, selection, selectionArgs);
        int count = mHelper.getWritableDatabase().update(rows.mTable, values, rows.mSelection, rows.mArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Rows rows = new Rows(uri, selection, selectionArgs);
        int count = mHelper.getWritableDatabase().delete(rows.mTable, rows.mSelection, rows.mArgs);
        notifyChange();
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The default applyBatch calls this provider's insert, update and delete, which use
            // the same helper's database, so they join this transaction. If any operation throws,
            // setTransactionSuccessful is skipped and endTransaction rolls everything back.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** Notifies the observers of every URI of this authority. */
    private void notifyChange() {
        // The root URI is an ancestor of every events, calls and threads URI, so all their
        // observers hear each write.
        getContext().getContentResolver().notifyChange(EventsContract.AUTHORITY_URI, null);
    }

    /** The table a URI reaches and the rows it selects: its own restriction and the caller's selection. */
    private static final class Rows {
        final String mTable;
        final String mSelection;
        final String[] mArgs;

        Rows(Uri uri, String selection, String[] selectionArgs) {
            String restriction = null;
            String[] restrictionArgs = null;
            int match = MATCHER.match(uri);
            switch (match) {
                case EVENT_ID:
                case THREAD_ID:
                    restriction = "_id=?";
                    restrictionArgs = new String[] {uri.getLastPathSegment()};
                    break;
                case CALLS:
                    restriction = "type=? AND deleted=?";
                    // Limits the rows to call events (type 1) that are not deleted.
                    restrictionArgs = new String[] {"1", "0"};
                    break;
                case EVENTS_ALL:
                case THREADS_ALL:
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            mTable = match >= THREADS_ALL ? THREADS : EVENTS;
            if (restriction == null) {
                mSelection = selection;
                mArgs = selectionArgs;
            } else if (TextUtils.isEmpty(selection)) {
                mSelection = restriction;
                mArgs = restrictionArgs;
            } else {
                // The caller's selection is wrapped in parentheses so that an OR inside it stays
                // under the restriction. The restriction's arguments go first because its
                // placeholders come first. For example, "events/7" with "number=?" and {"123"}
                // becomes "_id=? AND (number=?)" with {"7","123"}.
                mSelection = restriction + " AND (" + selection + ")";
                // A null argument array counts as zero arguments.
                int given = selectionArgs == null ? 0 : selectionArgs.length;
                mArgs = new String[restrictionArgs.length + given];
                System.arraycopy(restrictionArgs, 0, mArgs, 0, restrictionArgs.length);
                if (given > 0) {
                    System.arraycopy(selectionArgs, 0, mArgs, restrictionArgs.length, given);
                }
            }
        }
    }
}

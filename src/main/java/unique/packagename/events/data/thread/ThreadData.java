package unique.packagename.events.data.thread;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import unique.packagename.events.ThreadsContract.DataColumns;

/**
 * One thread: the events of one number and event type, with the time of the latest of them.
 */
public class ThreadData {

    /** What may be written from this data: a thread that is missing, or also one that differs. */
    public enum Operation {
        INSERT, INSERT_OR_UPDATE
    }

    private long mId = -1;
    private final String mNumber;
    private final int mType;
    private final long mTimestamp;
    private final Operation mAllowedOperation;

    /** A stored thread, read from a cursor over {@link DataColumns#PROJECTION}. */
    public ThreadData(Cursor cursor) {
        this(cursor.getString(1), cursor.getInt(2), cursor.getLong(3), Operation.INSERT);
        mId = cursor.getLong(0);
    }

    public ThreadData(String number, int type, long timestamp, Operation allowedOperation) {
        mNumber = number;
        mType = type;
        mTimestamp = timestamp;
        mAllowedOperation = allowedOperation;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getNumber() {
        return mNumber;
    }

    public int getType() {
        return mType;
    }

    public Operation getAllowedOperation() {
        return mAllowedOperation;
    }

    public ContentProviderOperation getInsertOperation() {
        return ContentProviderOperation.newInsert(DataColumns.CONTENT_URI).withValues(toValues()).build();
    }

    public ContentProviderOperation getUpdateOperation() {
        return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(DataColumns.CONTENT_URI, mId))
                .withValues(toValues()).build();
    }

    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(DataColumns.NUMBER, mNumber);
        values.put(DataColumns.TYPE, mType);
        values.put(DataColumns.TIMESTAMP, mTimestamp);
        return values;
    }

    /** Equal threads hold the same number, type and latest time, whatever their ids. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ThreadData)) {
            return false;
        }
        ThreadData thread = (ThreadData) other;
        return mType == thread.mType && mTimestamp == thread.mTimestamp
                && String.valueOf(mNumber).equals(String.valueOf(thread.mNumber));
    }

    @Override
    public int hashCode() {
        return String.valueOf(mNumber).hashCode() * 31 + mType;
    }
}

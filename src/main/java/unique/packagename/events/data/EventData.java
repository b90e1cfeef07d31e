package unique.packagename.events.data;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.voipswitch.sip.SipFormattedUri;
import com.voipswitch.sip.SipUri;
import com.voipswitch.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import unique.packagename.VippieApplication;
import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;

/**
 * One event of the events store (a call, a message, ...): its column values, keyed by the
 * {@link DataColumns} names. An event not stored yet has no _id; one the server does not know yet
 * has source_id -1.
 */
public class EventData implements Parcelable {

    public static final int TYPE_CALL = 1;
    public static final int TYPE_MESSAGE = 2;
    public static final int DIRECTION_INCOMING = 1;
    public static final int DIRECTION_OUTGOING = 2;

    private final ContentValues mValues = new ContentValues();

    public EventData(int type) {
        mValues.put(DataColumns.TYPE, type);
    }

    /** An event read from the current row of a cursor over (some of) the events columns. */
    public EventData(Cursor cursor) {
        DatabaseUtils.cursorRowToContentValues(cursor, mValues);
    }

    private int intValue(String key, int missing) {
        Integer value = mValues.getAsInteger(key);
        return value == null ? missing : value;
    }

    private long getTimestamp() {
        Long value = mValues.getAsLong(DataColumns.TIMESTAMP);
        return value == null ? 0 : value;
    }

    public int getSourceId() {
        return intValue(DataColumns.SOURCE_ID, -1);
    }

    public int getType() {
        return intValue(DataColumns.TYPE, 0);
    }

    public int getSubtype() {
        return intValue(DataColumns.SUBTYPE, 0);
    }

    public String getNumber() {
        return mValues.getAsString(DataColumns.NUMBER);
    }

    public String getDisplayName() {
        return mValues.getAsString(DataColumns.DISPLAY_NAME);
    }

    public String getConfId() {
        return mValues.getAsString(DataColumns.CONF_ID);
    }

    /** The value of a data column, e.g. "data1" (a message's text). */
    public String getData(String key) {
        return mValues.getAsString(key);
    }

    /** Sets a column's value, e.g. the number or "data1" (a message's text). */
    public void setData(String key, String value) {
        mValues.put(key, value);
    }

    public String getSipFormatedBody() {
        return getData(DataColumns.DATA1);
    }

    public boolean isIncoming() {
        return intValue(DataColumns.DIRECTION, 0) == DIRECTION_INCOMING;
    }

    /** A paid event reached an external (phone) number. */
    public boolean isPay() {
        return intValue(DataColumns.PAY, 0) == 1;
    }

    public boolean isDeleted() {
        return intValue(DataColumns.DELETED, 0) == 1;
    }

    /** The text is one a command handles; such an event is run, not stored. */
    public boolean isCommand() {
        ICommand command = CommandProvider.getCommand(-1);
        String body = getData(DataColumns.DATA1);
        return command != null && body != null && command.matchTo(body);
    }

    public boolean isEligibleToSave() {
        return !TextUtils.isEmpty(getNumber());
    }

    /** The start of the event's day (local time), the value of the date column. */
    public long getTimestampDate() {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(getTimestamp());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** The other side's address; a number without a host is a user at the account's SIP server. */
    public SipFormattedUri getRemoteSipUri() {
        String number = getNumber();
        SipUri uri = SipUri.parse(number.contains("@") ? number
                : number + "@" + VippieApplication.getSettings().getSipServer());
        uri.setDisplayName(getDisplayName());
        return new SipFormattedUri(uri, isPay());
    }

    public void setTimestamp(long timestamp) {
        mValues.put(DataColumns.TIMESTAMP, timestamp);
    }

    public void setDirection(int direction) {
        mValues.put(DataColumns.DIRECTION, direction);
    }

    public void setIsNew(boolean isNew) {
        mValues.put(DataColumns.IS_NEW, isNew ? 1 : 0);
    }

    /** Takes the content of another event; this event keeps its row, source id and deleted state. */
    public void update(EventData event) {
        ContentValues content = new ContentValues(event.mValues);
        content.remove(DataColumns.ID);
        content.remove(DataColumns.SOURCE_ID);
        content.remove(DataColumns.DELETED);
        mValues.putAll(content);
    }

    /** Takes the state of the server's copy of this event, with its source id and deleted state. */
    public void updateSync(EventData serverEvent) {
        update(serverEvent);
        mValues.put(DataColumns.SOURCE_ID, serverEvent.getSourceId());
        mValues.put(DataColumns.DELETED, serverEvent.isDeleted() ? 1 : 0);
    }

    /** The insert of a new event, or the update of its stored row. */
    public ContentProviderOperation getContentProviderOperation() {
        ContentValues values = new ContentValues(mValues);
        values.remove(DataColumns.ID);
        values.put(DataColumns.DATE, getTimestampDate());
        Long id = mValues.getAsLong(DataColumns.ID);
        if (id == null) {
            return ContentProviderOperation.newInsert(DataColumns.CONTENT_URI).withValues(values).build();
        }
        return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(DataColumns.CONTENT_URI, id))
                .withValues(values).build();
    }

    /** Stores the event (inserted or updated) for the services that process stored events. */
    public void saveForProcessing(Context context) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(getContentProviderOperation());
        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(EventsContract.AUTHORITY, batch);
            if (results[0].uri != null) {
                mValues.put(DataColumns.ID, ContentUris.parseId(results[0].uri));
            }
        } catch (RemoteException | OperationApplicationException e) {
            Log.e("EventData: cannot save " + this, e);
        }
    }

    /** The thread of the event's number and type, which it may create or bring up to date. */
    public ThreadData getThread() {
        if (TextUtils.isEmpty(getNumber())) {
            return null;
        }
        return new ThreadData(getNumber(), getType(), getTimestamp(), ThreadData.Operation.INSERT_OR_UPDATE);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + mValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getType());
        dest.writeInt(getSubtype());
        mValues.writeToParcel(dest, flags);
    }

    /** Gives back an event of the class its type's factory makes. */
    public static final Creator<EventData> CREATOR = new Creator<EventData>() {
        @Override
        public EventData createFromParcel(Parcel source) {
            int type = source.readInt();
            IEventFactory factory = EventFactoryProvider.getFactoryByType(type, source.readInt());
            EventData data = factory != null ? factory.newData() : new EventData(type);
            data.mValues.putAll(ContentValues.CREATOR.createFromParcel(source));
            return data;
        }

        @Override
        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };
}

package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.voipswitch.util.Log;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;

/**
 * The factory of a type whose events are plain {@link EventData}, as the server's history brings
 * them: it has no SIP message parser and expects no confirmations (a type sent and received as
 * SIP messages has a factory of its own for that).
 */
public class EventFactory implements IEventFactory {

    private final int mType;

    public EventFactory(int type) {
        mType = type;
    }

    @Override
    public ISipMessageEventParser getParser() {
        return null;
    }

    @Override
    public EventData newData() {
        return new EventData(mType);
    }

    @Override
    public EventData newData(EventData parent) {
        EventData data = newData();
        data.update(parent);
        return data;
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new EventData(cursor);
    }

    /**
     * A stored event is the same as the given one when it has the same confirmation id or, for an
     * event without one, the same type, number and time.
     */
    @Override
    public List<EventData> findMatched(ContentResolver resolver, EventData data) {
        String selection;
        String[] args;
        if (!TextUtils.isEmpty(data.getConfId())) {
            selection = DataColumns.CONF_ID + "=?";
            args = new String[] {data.getConfId()};
        } else {
            selection = DataColumns.TYPE + "=? AND " + DataColumns.NUMBER + "=? AND " + DataColumns.TIMESTAMP + "=?";
            args = new String[] {Integer.toString(data.getType()), String.valueOf(data.getNumber()),
                    String.valueOf(data.getData(DataColumns.TIMESTAMP))};
        }
        List<EventData> matched = new ArrayList<>();
        Cursor cursor = resolver.query(DataColumns.CONTENT_URI, DataColumns.PROJECTION, selection, args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                matched.add(newData(cursor));
            }
            cursor.close();
        }
        return matched;
    }

    @Override
    public void dispatchEventConf(Context context, EventData data, Status status, int statusCode) {
        Log.w("EventFactory: no confirmation expected for type " + mType + ": " + data);
    }
}

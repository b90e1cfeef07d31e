package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;

/**
 * Makes, finds and confirms the events of one type.
 */
public interface IEventFactory {

    /** The outcome of sending an event. */
    enum Status {
        OK, FAILED
    }

    /** The parser of this type's SIP message bodies, or null when none arrive as SIP messages. */
    ISipMessageEventParser getParser();

    EventData newData();

    /** A new event of this type that takes the content of the event it was found in. */
    EventData newData(EventData parent);

    EventData newData(Cursor cursor);

    /** The stored events that are the same event as the given one. */
    List<EventData> findMatched(ContentResolver resolver, EventData data);

    /** Handles the server's confirmation of a sent event. */
    void dispatchEventConf(Context context, EventData data, Status status, int statusCode);
}

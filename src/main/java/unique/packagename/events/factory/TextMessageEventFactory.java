package unique.packagename.events.factory;

import android.content.Context;

import com.voipswitch.sip.SipUri;

import java.util.UUID;

import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.TextMessageParser;

/**
 * The factory of text messages (type 2), which are sent and received as SIP messages: a sent one
 * is pending until the stack reports its status, then delivered (2xx) or failed.
 */
public class TextMessageEventFactory extends EventFactory {

    public static final int STATUS_DELIVERED = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_FAILED = 2;

    private final ISipMessageEventParser mParser = new TextMessageParser();

    public TextMessageEventFactory() {
        super(EventData.TYPE_MESSAGE);
    }

    @Override
    public ISipMessageEventParser getParser() {
        return mParser;
    }

    /** A text to send to the address, pending, with a new confirmation id. */
    public static EventData newOutgoing(SipUri to, String text) {
        EventData event = new EventData(EventData.TYPE_MESSAGE);
        event.setData(DataColumns.NUMBER, to.getUser());
        event.setData(DataColumns.DISPLAY_NAME, to.getDisplayName());
        event.setData(DataColumns.DATA1, text);
        event.setData(DataColumns.CONF_ID, UUID.randomUUID().toString());
        event.setData(DataColumns.STATUS, String.valueOf(STATUS_PENDING));
        event.setTimestamp(System.currentTimeMillis());
        event.setDirection(EventData.DIRECTION_OUTGOING);
        event.setIsNew(false);
        return event;
    }

    /** The stack's status of a sent text; the stored copies of the text take it. */
    @Override
    public void dispatchEventConf(Context context, EventData data, Status status, int statusCode) {
        String value = String.valueOf(status == Status.OK ? STATUS_DELIVERED : STATUS_FAILED);
        data.setData(DataColumns.STATUS, value);
        for (EventData stored : findMatched(context.getContentResolver(), data)) {
            stored.setData(DataColumns.STATUS, value);
            stored.saveForProcessing(context);
        }
    }
}

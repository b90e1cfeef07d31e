package unique.packagename.events.data.parser;

import com.voipswitch.sip.SipUri;

import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.EventData;

/**
 * A received text message: the whole SIP MESSAGE body is the text. The body carries no
 * confirmation id, so the text is not stored here: the history sync brings it.
 */
public class TextMessageParser implements ISipMessageEventParser {

    /** Any text with something to show; the parsers tried before it take the bodies they know. */
    @Override
    public boolean matchBodyTo(String body, boolean isOutgoing) {
        return body != null && !body.trim().isEmpty();
    }

    /** Nothing is left for a sub-event. A one-character text arrives with the space the sender added. */
    @Override
    public String parseBody(EventData event, String body, SipUri remoteUri, boolean isOutgoing) {
        if (remoteUri != null) {
            event.setData(DataColumns.NUMBER, remoteUri.getUser());
            event.setData(DataColumns.DISPLAY_NAME, remoteUri.getDisplayName());
        }
        event.setData(DataColumns.DATA1, body.length() == 2 && body.endsWith(" ") ? body.substring(0, 1) : body);
        return null;
    }
}

package unique.packagename.events.data.parser;

import com.voipswitch.sip.SipUri;

import unique.packagename.events.data.EventData;

/**
 * Reads the events of one kind from the bodies of received SIP messages.
 */
public interface ISipMessageEventParser {

    boolean matchBodyTo(String body, boolean isOutgoing);

    /** Fills the event from the body; returns the rest of the body, which may hold a sub-event. */
    String parseBody(EventData event, String body, SipUri remoteUri, boolean isOutgoing);
}

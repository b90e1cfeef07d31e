package unique.packagename.sip;

import com.voipswitch.calling.SipCall;
import com.voipswitch.contacts.Contact;
import com.voipswitch.sip.SipUri;

/**
 * A push call: the server parked the caller's call and announced it by push; taking it calls in
 * to the parking with the push's header. It has no stack id until then.
 */
public class ParkingSipCall extends SipCall {

    public ParkingSipCall(SipUri uri, Contact contact, int callType, String extraHeader, boolean video) {
        super(-1, uri, contact, callType, video);
        mExtraHeader = extraHeader;
    }
}

package com.voipswitch.calling;

import com.voipswitch.contacts.Contact;
import com.voipswitch.sip.SipUri;

/**
 * Small working replacement of the maker's core library conference call: a call to a group
 * chat's conference number, whose status the conference reports by SIP INFO.
 */
public class ConferenceCall extends SipCall {

    public ConferenceCall(int callId, SipUri uri, Contact contact, int callType, boolean isVideo) {
        super(callId, uri, contact, callType, isVideo);
    }
}

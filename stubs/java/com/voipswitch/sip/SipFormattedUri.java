package com.voipswitch.sip;

/**
 * Small working replacement of the maker's core library address that the app hands to the call
 * and chat screens: a SipUri marked as external (a phone number) or not.
 */
public class SipFormattedUri extends SipUri {

    public SipFormattedUri(SipUri uri, boolean isExternal) {
        super(uri);
        setExternal(isExternal);
    }
}

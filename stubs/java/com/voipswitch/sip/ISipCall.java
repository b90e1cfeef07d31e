package com.voipswitch.sip;

import android.os.Parcelable;

import com.voipswitch.contacts.Contact;

/**
 * Small working replacement of the maker's core library call: one SIP call as the call screen
 * sees it. States are the SIP stack's: 1 calling, 2 incoming, 3 early, 4 connecting,
 * 5 confirmed, 6 disconnected.
 */
public interface ISipCall extends Parcelable {

    int getId();

    SipUri getUri();

    Contact getContact();

    boolean isVideoLocalEnable();

    boolean isVideoRemoteEnable();

    boolean isVideoRequested();

    boolean isConfirmed();

    boolean isIncomingCall();

    boolean isOutgoingCall();

    boolean isEnded();

    boolean isRinging();

    boolean isLocalHeld();

    /** The SIP status code that ended the call, or 0. */
    int getLastError();

    int getState();

    void setState(int state);
}

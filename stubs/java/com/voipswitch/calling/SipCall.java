package com.voipswitch.calling;

import android.os.Parcel;

import com.voipswitch.contacts.Contact;
import com.voipswitch.sip.ISipCall;
import com.voipswitch.sip.SipUri;

import org.webrtc.SessionDescription;

/**
 * Small working replacement of the maker's core library call: one SIP call of the call screen.
 * Types: 0 incoming, 1 outgoing, 2 push (a call parked on the server that the app calls in to).
 * An outgoing or push call has id -1 until the stack places it. SipRTCClient keeps its state.
 */
public class SipCall implements ISipCall {

    private int mId;
    private final SipUri mUri;
    private final Contact mContact;
    private final int mCallType;
    private final boolean mVideoRequested;
    private int mState;
    private int mLastError;
    protected String mExtraHeader;
    boolean mVideoLocal;
    boolean mVideoRemote;
    boolean mLocalHeld;
    boolean mRemoteHeld;
    /** The last local description, kept until the far end answers it when it is an offer. */
    SessionDescription mLocalSdp;

    /** An incoming or push call already rings (3); an outgoing one is not placed yet (0). */
    public SipCall(int callId, SipUri uri, Contact contact, int callType, boolean isVideo) {
        mId = callId;
        mUri = uri;
        mContact = contact;
        mCallType = callType;
        mVideoRequested = isVideo;
        mState = callType == 1 ? 0 : 3;
    }

    @Override
    public int getId() {
        return mId;
    }

    void setId(int id) {
        mId = id;
    }

    public int getCallType() {
        return mCallType;
    }

    /** The push header a parked call is picked up with, or null. */
    public String getExtraHeader() {
        return mExtraHeader;
    }

    @Override
    public SipUri getUri() {
        return mUri;
    }

    @Override
    public Contact getContact() {
        return mContact;
    }

    @Override
    public boolean isVideoLocalEnable() {
        return mVideoLocal;
    }

    @Override
    public boolean isVideoRemoteEnable() {
        return mVideoRemote;
    }

    @Override
    public boolean isVideoRequested() {
        return mVideoRequested;
    }

    @Override
    public boolean isConfirmed() {
        return mState == 5;
    }

    @Override
    public boolean isIncomingCall() {
        return mCallType != 1;
    }

    @Override
    public boolean isOutgoingCall() {
        return mCallType == 1;
    }

    @Override
    public boolean isEnded() {
        return mState == 6;
    }

    @Override
    public boolean isRinging() {
        return mState == 2 || mState == 3;
    }

    @Override
    public boolean isLocalHeld() {
        return mLocalHeld;
    }

    @Override
    public int getLastError() {
        return mLastError;
    }

    void setLastError(int statusCode) {
        mLastError = statusCode;
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public void setState(int state) {
        mState = state;
    }

    @Override
    public String toString() {
        return "SipCall{id=" + mId + " type=" + mCallType + " state=" + mState + " uri=" + mUri + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeParcelable(mUri, flags);
        dest.writeParcelable(mContact, flags);
        dest.writeInt(mCallType);
        dest.writeInt(mVideoRequested ? 1 : 0);
        dest.writeInt(mState);
        dest.writeInt(mLastError);
        dest.writeString(mExtraHeader);
        dest.writeBooleanArray(new boolean[] {mVideoLocal, mVideoRemote, mLocalHeld, mRemoteHeld});
    }

    public static final Creator<SipCall> CREATOR = new Creator<SipCall>() {
        @Override
        public SipCall createFromParcel(Parcel source) {
            ClassLoader loader = SipCall.class.getClassLoader();
            SipCall call = new SipCall(source.readInt(), source.readParcelable(loader), source.readParcelable(loader),
                    source.readInt(), source.readInt() == 1);
            call.mState = source.readInt();
            call.mLastError = source.readInt();
            call.mExtraHeader = source.readString();
            boolean[] flags = new boolean[4];
            source.readBooleanArray(flags);
            call.mVideoLocal = flags[0];
            call.mVideoRemote = flags[1];
            call.mLocalHeld = flags[2];
            call.mRemoteHeld = flags[3];
            return call;
        }

        @Override
        public SipCall[] newArray(int size) {
            return new SipCall[size];
        }
    };
}

package com.voipswitch.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.voipswitch.sip.SipFormattedUri;
import com.voipswitch.sip.SipUri;

/**
 * Small working replacement of the maker's core library contact phone: a number, the app login
 * it belongs to (empty for a plain phone number) and whether its owner blocked you.
 */
public class Phone implements Parcelable {

    /** The status value of a buddy that blocked you. */
    public static final String STATUS_BLOCKED_YOU = "blocked";

    private final String mNumber;
    private final String mLogin;
    private final String mStatus;
    private final boolean mExternal;

    /** The type (a ContactsContract phone type) is not kept: nothing reads it. */
    public Phone(String number, String login, int type, String status, boolean isExternal) {
        mNumber = number;
        mLogin = login;
        mStatus = status;
        mExternal = isExternal;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getLogin() {
        return mLogin;
    }

    /** The SIP user to call: the number for external calls and plain numbers, else the login. */
    public String getUser() {
        return mExternal || mLogin == null || mLogin.isEmpty() ? mNumber : mLogin;
    }

    public boolean isExternal() {
        return mExternal;
    }

    public boolean isContactBlockedYou() {
        return STATUS_BLOCKED_YOU.equals(mStatus);
    }

    public SipFormattedUri buildFormattedUri() {
        return new SipFormattedUri(new SipUri(getUser()), mExternal);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNumber);
        dest.writeString(mLogin);
        dest.writeString(mStatus);
        dest.writeInt(mExternal ? 1 : 0);
    }

    public static final Creator<Phone> CREATOR = new Creator<Phone>() {
        @Override
        public Phone createFromParcel(Parcel source) {
            return new Phone(source.readString(), source.readString(), 0, source.readString(), source.readInt() == 1);
        }

        @Override
        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    };
}

package com.voipswitch.sip;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Small working replacement of the maker's core library SIP address: parses and builds
 * {@code "Display Name" <sip:user@host:port;params>}. External addresses are phone (GSM) numbers
 * reached through the gateway, the others are app users.
 */
public class SipUri implements Parcelable {

    private static final String SCHEME = "sip:";

    private String mUser;
    private String mHost;
    private int mPort;
    private String mDisplayName;
    private String mParams;
    private boolean mExternal;

    public SipUri(String user) {
        this(user, null, 0, null, (String) null);
    }

    public SipUri(String user, String host, int port, String displayName, String params) {
        mUser = user;
        mHost = host;
        mPort = port;
        mDisplayName = displayName;
        mParams = params;
    }

    public SipUri(String user, String host, int port, String displayName, boolean isExternal) {
        this(user, host, port, displayName, (String) null);
        mExternal = isExternal;
    }

    protected SipUri(SipUri uri) {
        this(uri.mUser, uri.mHost, uri.mPort, uri.mDisplayName, uri.mParams);
        mExternal = uri.mExternal;
    }

    /**
     * Reads {@code "Name" <sip:user@host:port;params>}, {@code Name <sip:...>} or a bare
     * {@code sip:user@host}, {@code user@host} or {@code user}. Parameters outside the angle
     * brackets (such as a tag) are dropped.
     */
    public static SipUri parse(String text) {
        String address = text.trim();
        String displayName = null;
        int open = address.indexOf('<');
        if (open >= 0) {
            displayName = address.substring(0, open).trim().replace("\"", "");
            int close = address.indexOf('>', open);
            address = address.substring(open + 1, close < 0 ? address.length() : close);
        }
        if (address.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
            address = address.substring(SCHEME.length());
        } else if (address.regionMatches(true, 0, "sips:", 0, 5)) {
            address = address.substring(5);
        }
        String params = null;
        int semicolon = address.indexOf(';');
        if (semicolon >= 0) {
            params = address.substring(semicolon);
            address = address.substring(0, semicolon);
        }
        String user = address;
        String host = null;
        int port = 0;
        int at = address.lastIndexOf('@');
        if (at >= 0) {
            user = address.substring(0, at);
            host = address.substring(at + 1);
            int colon = host.lastIndexOf(':');
            if (colon >= 0) {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            }
        }
        return new SipUri(user, host, port, displayName == null || displayName.isEmpty() ? null : displayName, params);
    }

    public String getUser() {
        return mUser;
    }

    public String getHost() {
        return mHost;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public void setPort(int port) {
        mPort = port;
    }

    /** The parameters as they follow the address, e.g. {@code ";lr;transport=tcp"}. */
    public void setParams(String params) {
        mParams = params;
    }

    public boolean isExternal() {
        return mExternal;
    }

    public void setExternal(boolean external) {
        mExternal = external;
    }

    /** A phone-number user with only its digits; any other user as it is. */
    public String getNormalizedNumber() {
        if (mUser != null && mUser.matches("\\+?[0-9 ()-]+")) {
            return mUser.replaceAll("[^0-9]", "");
        }
        return mUser;
    }

    /** {@code user@host}, without scheme, port, parameters or display name. */
    public String getUriString() {
        return mHost == null ? mUser : mUser + "@" + mHost;
    }

    /** {@code sip:user@host:port;params}, the form a request is addressed to. */
    public String getFullUriWithPrefix() {
        StringBuilder uri = new StringBuilder(SCHEME).append(getUriString());
        if (mHost != null && mPort > 0) {
            uri.append(':').append(mPort);
        }
        if (mParams != null) {
            uri.append(mParams);
        }
        return uri.toString();
    }

    /** The full address with the display name when there is one: {@code "Name" <sip:...>}. */
    public String getFullUriString() {
        if (mDisplayName == null || mDisplayName.isEmpty()) {
            return getFullUriWithPrefix();
        }
        return "\"" + mDisplayName + "\" <" + getFullUriWithPrefix() + ">";
    }

    @Override
    public String toString() {
        return getFullUriString();
    }

    /** Two addresses are equal when they reach the same user at the same host and port. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SipUri)) {
            return false;
        }
        SipUri uri = (SipUri) other;
        return mPort == uri.mPort && String.valueOf(mUser).equals(String.valueOf(uri.mUser))
                && String.valueOf(mHost).equalsIgnoreCase(String.valueOf(uri.mHost));
    }

    @Override
    public int hashCode() {
        return String.valueOf(mUser).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUser);
        dest.writeString(mHost);
        dest.writeInt(mPort);
        dest.writeString(mDisplayName);
        dest.writeString(mParams);
        dest.writeInt(mExternal ? 1 : 0);
    }

    public static final Creator<SipUri> CREATOR = new Creator<SipUri>() {
        @Override
        public SipUri createFromParcel(Parcel source) {
            SipUri uri = new SipUri(source.readString(), source.readString(), source.readInt(),
                    source.readString(), source.readString());
            uri.mExternal = source.readInt() == 1;
            return uri;
        }

        @Override
        public SipUri[] newArray(int size) {
            return new SipUri[size];
        }
    };
}

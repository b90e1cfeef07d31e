package com.voipswitch.settings;

/**
 * Small working replacement of the maker's core library settings: the account values under
 * their keys; the app's subclass keeps them.
 */
public abstract class Settings {

    public static final String KEY_USER_NAME = "settings_key_user_name";
    public static final String KEY_PASSWORD = "settings_key_password";
    public static final String KEY_AUTH_USER_NAME = "settings_key_auth_user_name";
    public static final String KEY_DISPLAY_NAME = "settings_key_display_name";
    public static final String KEY_ALLOW_CONTACT_REWRITE = "settings_key_allow_contact_rewrite";
    public static final String KEY_BUTTONS_VIBRATION = "settings_key_buttons_vibration";
    public static final String KEY_DIALPAD_BUTTONS_TONE = "settings_key_dialpad_buttons_tone";

    /** The SIP transports by number. */
    public static class Transport {
        public static final String[] NAMES = {"UDP", "TCP", "TLS"};

        public static String getText(int transport) {
            return transport >= 0 && transport < NAMES.length ? NAMES[transport] : String.valueOf(transport);
        }
    }

    /** The media (RTP) protections by number. */
    public static class TransportStream {
        private static final String[] NAMES = {"RTP", "SRTP optional", "SRTP mandatory", "ZRTP"};

        public static String getText(int transportStream) {
            return transportStream >= 0 && transportStream < NAMES.length ? NAMES[transportStream]
                    : String.valueOf(transportStream);
        }
    }

    /** The stored value of a key, or defaultValue when none is stored. */
    protected abstract String getValue(String key, String defaultValue);

    public String getUserName() {
        return getValue(KEY_USER_NAME, "");
    }

    public String getPassword() {
        return getValue(KEY_PASSWORD, "");
    }

    /** Whether the keypad vibrates on each key (off unless set). */
    public boolean isButtonsVibrationEnabled() {
        return Boolean.parseBoolean(getValue(KEY_BUTTONS_VIBRATION, "false"));
    }

    /** Whether the keypad sounds each key's tone (on unless set). */
    public boolean isDialpadButtonsToneEnabled() {
        return Boolean.parseBoolean(getValue(KEY_DIALPAD_BUTTONS_TONE, "true"));
    }

    public abstract String getSipServer();

    public abstract int getSipPort();

    /** The name the registrar authenticates, when it differs from the user name. */
    public String getAuthUserName() {
        return getValue(KEY_AUTH_USER_NAME, "");
    }

    public String getDisplayName() {
        return getValue(KEY_DISPLAY_NAME, "");
    }

    /** Whether the stack may rewrite the contact address with the one the registrar sees (on unless set). */
    public boolean getAllowContactRewrite() {
        return Boolean.parseBoolean(getValue(KEY_ALLOW_CONTACT_REWRITE, "true"));
    }
}

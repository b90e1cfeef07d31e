package com.voipswitch.settings;

/**
 * Small working replacement of the maker's core library settings: the account values under
 * their keys; the app's subclass keeps them.
 */
public abstract class Settings {

    public static final String KEY_USER_NAME = "settings_key_user_name";
    public static final String KEY_PASSWORD = "settings_key_password";

    /** The stored value of a key, or defaultValue when none is stored. */
    protected abstract String getValue(String key, String defaultValue);

    public String getUserName() {
        return getValue(KEY_USER_NAME, "");
    }

    public String getPassword() {
        return getValue(KEY_PASSWORD, "");
    }
}

package com.voipswitch.settings;

/**
 * Small working replacement of the maker's core library settings: the account values under
 * their keys; the app's subclass keeps them.
 */
public abstract class Settings {

    public static final String KEY_USER_NAME = "settings_key_user_name";
    public static final String KEY_PASSWORD = "settings_key_password";
    public static final String KEY_BUTTONS_VIBRATION = "settings_key_buttons_vibration";
    public static final String KEY_DIALPAD_BUTTONS_TONE = "settings_key_dialpad_buttons_tone";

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
}

package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.voipswitch.settings.Settings;

/**
 * The app's settings, kept in the default shared preferences under the settings_key_* keys.
 */
public class AndroidSettings extends Settings {

    public static final String KEY_REGISTRATION_NUMBER = "settings_key_registration_username";
    public static final String KEY_COUNTRY_CODE = "settings_key_country_code";
    public static final String KEY_REFERRED = "settings_key_referred";

    private final SharedPreferences mPreferences;

    public AndroidSettings(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected String getValue(String key, String defaultValue) {
        Object value = mPreferences.getAll().get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public SettingsEditor getEditor() {
        return new SettingsEditor(mPreferences);
    }

    /** The phone number the account was registered with. */
    public String getRegistrationNumber() {
        return getValue(KEY_REGISTRATION_NUMBER, "");
    }

    public String getCoutryCode() {
        return getValue(KEY_COUNTRY_CODE, "");
    }

    /** Whether the install referral has been reported. */
    public boolean hasReferred() {
        return Boolean.parseBoolean(getValue(KEY_REFERRED, "false"));
    }

    public void setReferred() {
        mPreferences.edit().putBoolean(KEY_REFERRED, true).commit();
    }
}

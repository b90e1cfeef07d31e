package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.voipswitch.settings.Settings;

/**
 * The app's settings, kept in the default shared preferences under the settings_key_* keys.
 */
public class AndroidSettings extends Settings {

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
}

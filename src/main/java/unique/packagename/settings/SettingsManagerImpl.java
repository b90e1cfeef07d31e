package unique.packagename.settings;

import unique.packagename.VippieApplication;

/**
 * The app's own settings beside the account's: whether the call screen writes the app's log to
 * a file.
 */
public class SettingsManagerImpl {

    private static final String KEY_SAVE_TO_LOGS = "settings_key_save_to_logs";
    private static final SettingsManagerImpl sInstance = new SettingsManagerImpl();

    public static SettingsManagerImpl getInstance() {
        return sInstance;
    }

    public boolean isSaveToLogsEnable() {
        return Boolean.parseBoolean(VippieApplication.getSettings().getValue(KEY_SAVE_TO_LOGS, "false"));
    }
}

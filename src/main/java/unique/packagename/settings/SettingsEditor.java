/*
 * Changes are staged in a map and can be read back through Entry objects before anything is
 * written. commit then writes them all in one synchronous preferences commit and empties the map,
 * so the same editor can be reused.
 */
package unique.packagename.settings;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects setting changes and writes them to the preferences on commit.
 */
public class SettingsEditor {

    private final SharedPreferences mPreferences;
    private final Map<String, Object> mChanges = new HashMap<>();

    SettingsEditor(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public Entry get(String key) {
        return new Entry(key);
    }

    public void setSetting(String key, String value) {
        mChanges.put(key, value);
    }

    public void setSetting(String key, long value) {
        mChanges.put(key, value);
    }

    public void commit() {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (Map.Entry<String, Object> change : mChanges.entrySet()) {
            // setSetting only stores String or Long values, so anything that is not a Long here is
            // a String.
            if (change.getValue() instanceof Long) {
                editor.putLong(change.getKey(), (Long) change.getValue());
            } else {
                editor.putString(change.getKey(), (String) change.getValue());
            }
        }
        editor.commit();
        mChanges.clear();
    }

    /** One setting: its uncommitted value if it was changed, else the stored one. */
    public class Entry {

        private final String mKey;

        private Entry(String key) {
            mKey = key;
        }

        private Object read() {
            // This uses containsKey rather than a null check, so a change set to null still hides
            // the stored value.
            return mChanges.containsKey(mKey) ? mChanges.get(mKey) : mPreferences.getAll().get(mKey);
        }

        public String getValue() {
            Object value = read();
            return value == null ? null : String.valueOf(value);
        }

        public long getValueLong() {
            Object value = read();
            // A value that is not a number, such as a stored or staged String, reads as 0, and so
            // does an absent key.
            return value instanceof Number ? ((Number) value).longValue() : 0;
        }

        public void setValue(String value) {
            setSetting(mKey, value);
        }
    }
}

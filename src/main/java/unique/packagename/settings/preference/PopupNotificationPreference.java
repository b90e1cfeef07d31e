package unique.packagename.settings.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Chooses when a message notification pops up; the type is the index of the chosen entry.
 */
public class PopupNotificationPreference extends ListPreference {

    public PopupNotificationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getType() {
        return Math.max(findIndexOfValue(getValue()), 0);
    }

    public void setType(int type) {
        setValueIndex(type);
    }
}

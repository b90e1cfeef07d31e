package unique.packagename.settings.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Chooses how a notification vibrates. The entries follow the order of {@link Type}.
 */
public class VibrationPreference extends ListPreference {

    public enum Type {
        TYPE_DEFAULT,
        TYPE_OFF
    }

    public VibrationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Type getType() {
        return Type.values()[Math.max(findIndexOfValue(getValue()), 0)];
    }

    public void setType(Type type) {
        setValueIndex(type.ordinal());
    }
}

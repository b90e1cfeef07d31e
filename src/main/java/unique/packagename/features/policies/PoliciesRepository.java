package unique.packagename.features.policies;

import android.content.Context;
import android.content.SharedPreferences;

import unique.packagename.VippieApplication;

/**
 * Keeps the notification policies in the app's "policies" preferences, each under its name and
 * index.
 */
public class PoliciesRepository {

    private final SharedPreferences mPreferences =
            VippieApplication.getContext().getSharedPreferences("policies", Context.MODE_PRIVATE);

    /** The stored policy, with the defaults for values never saved. */
    public Policy fetch(String name, int index) {
        return new Policy(mPreferences, name + "_" + index);
    }
}

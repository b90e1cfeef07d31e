package unique.packagename;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * The base of the app's screens that are fragments.
 */
public abstract class VippieFragment extends Fragment {

    /** The screen's name, or null when it has none to show. */
    public abstract String getName(Context context);

    /** Called when the screen's work fails. */
    public abstract void onError();
}

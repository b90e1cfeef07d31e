package unique.packagename.facebook;

import android.app.Activity;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.voipswitch.util.Log;

/**
 * A Facebook dialog's listener for the given activity: a subclass says what a completed dialog
 * does; an error or a cancel is only logged.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {

    protected final Activity mActivity;

    public BaseDialogListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onFacebookError(FacebookError e) {
        Log.e("Facebook: error", e);
    }

    @Override
    public void onError(DialogError e) {
        Log.e("Facebook: dialog error", e);
    }

    @Override
    public void onCancel() {
        Log.d("Facebook: dialog cancelled");
    }
}

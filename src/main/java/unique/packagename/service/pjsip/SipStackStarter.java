package unique.packagename.service.pjsip;

import android.content.Context;
import android.text.TextUtils;

import com.voipswitch.util.Log;

import unique.packagename.VippieApplication;

/**
 * Starts the SIP stack for the stored account and keeps it for the process: the stack is
 * initialised once, then the account is created (or changed to the stored one) and registered.
 * Called at app start and after a login.
 */
public class SipStackStarter {

    private SipStackStarter() {
    }

    public static synchronized void start(Context context) {
        if (TextUtils.isEmpty(VippieApplication.getSettings().getUserName())) {
            return;
        }
        Context appContext = context.getApplicationContext();
        try {
            if (!PJSIPManager.isInited()) {
                PJSIPManager.setContext(appContext);
                PJSIPManager.create();
                PJSIPManager.init(appContext);
            }
            PJSIPManager.createOrModifyAccount();
            PJSIPManager.register();
        } catch (PJSIPException e) {
            Log.e("SipStackStarter: the SIP stack did not start: " + e.getMessage());
        }
    }
}

package unique.packagename.service.pjsip;

import android.content.Context;
import android.text.TextUtils;

import com.voipswitch.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.util.connection.NetworkConnectionMonitor;

/**
 * Starts the SIP stack for the stored account and keeps it for the process: the stack is
 * initialised once, then the account is created (or changed to the stored one) and registered.
 * Called at app start and after a login. When the network comes back, the account registers again.
 */
public class SipStackStarter {

    /** The application whose network is watched: one watch for the process. */
    private static Context sWatchedContext;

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
                if (sWatchedContext != appContext) {
                    sWatchedContext = appContext;
                    NetworkConnectionMonitor monitor = new NetworkConnectionMonitor(appContext);
                    monitor.init();
                    monitor.addListener((caller, connected, c) -> {
                        if (connected) {
                            PJSIPManager.networkChanged();
                        }
                    });
                }
            }
            PJSIPManager.createOrModifyAccount();
            PJSIPManager.register();
        } catch (PJSIPException e) {
            Log.e("SipStackStarter: the SIP stack did not start: " + e.getMessage());
        }
    }
}

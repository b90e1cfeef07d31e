package unique.packagename.http;

import android.os.Build;

import unique.packagename.util.VersionManager;

/**
 * What the app tells the web API about itself.
 */
public class ResellerHttpAuthorizationHelper {

    private ResellerHttpAuthorizationHelper() {
    }

    /** The app's name and version, the Android release and the device model. */
    public static String getDialerUserAgent() {
        return "Sample Telecom/" + VersionManager.getAppVersion() + " (Android " + Build.VERSION.RELEASE + ") " + Build.MODEL;
    }
}

package unique.packagename.registration;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import unique.packagename.VippieApplication;

/**
 * The id of this installation, with which the web API knows the device's registration requests.
 */
public class DeviceId {

    private static final String PREFERENCES = "device_id";
    private static final String KEY_UDID = "udid";

    /** A random id made once and kept, like a device UDID. */
    public static synchronized String generateVippieRegistrationLikeUdidNew(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String udid = preferences.getString(KEY_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UDID, udid).commit();
        }
        return udid;
    }

    /** The device id in the form of a SIP instance id (a UUID, 8-4-4-4-12 hex digits). */
    public static String getDeviceIdSipInstanceLikeFormat() {
        return generateVippieRegistrationLikeUdidNew(VippieApplication.getContext());
    }
}

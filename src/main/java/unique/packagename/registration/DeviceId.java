package unique.packagename.registration;

import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import unique.packagename.VippieApplication;

/**
 * The device's id.
 */
public class DeviceId {

    private DeviceId() {
    }

    /** The device id as a UUID (8-4-4-4-12 hex digits), the form of a SIP instance id. */
    public static String getDeviceIdSipInstanceLikeFormat() {
        String androidId = Settings.Secure.getString(VippieApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}

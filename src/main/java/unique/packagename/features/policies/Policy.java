/*
 * Holds one policy's notification settings, read from the preferences at construction with
 * defaults for keys never written, and written back only by save. Each preference key is the
 * policy key plus a suffix, e.g. key "x_0" gives "x_0_ringtone". Channel ids take the form
 * "name:::label:::n", and increaseGroupNotificationId raises n by one.
 */
package unique.packagename.features.policies;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import unique.packagename.settings.preference.VibrationPreference;

/**
 * The notification settings of one kind of notification (ringtone, light, vibration, popup) and
 * the ids of the notification channels made from them, stored under the policy's key.
 */
public class Policy {

    /**
     * Splits a channel id into its parts. The text after the last separator must be a decimal
     * number for the id to be increased.
     */
    private static final String CHANNEL_NUMBER_SEPARATOR = ":::";

    private final SharedPreferences mPreferences;
    private final String mKey;

    private String mMessageRingtone;
    private String mMessageLightColorHexString;
    private VibrationPreference.Type mMessageVibrateType;
    private int mMessagePopupNotificationType;
    private String mGroupNotificationId;
    private String mMessageNotificationId;

    Policy(SharedPreferences preferences, String key) {
        mPreferences = preferences;
        mKey = key;
        // Defaults to the system's default notification sound URI.
        mMessageRingtone = preferences.getString(key + "_ringtone",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        mMessageLightColorHexString = preferences.getString(key + "_light", "");
        // valueOf throws IllegalArgumentException if the stored name is not a constant of the
        // enum.
        mMessageVibrateType = VibrationPreference.Type.valueOf(
                preferences.getString(key + "_vibrate", VibrationPreference.Type.TYPE_DEFAULT.name()));
        mMessagePopupNotificationType = preferences.getInt(key + "_popup", 0);
        mGroupNotificationId = preferences.getString(key + "_group_channel", "globalGroups:::Groups:::1");
        mMessageNotificationId = preferences.getString(key + "_message_channel", "globalMessage:::Chats:::1");
    }

    public void save() {
        // apply writes to disk in the background, but the new values are visible through these
        // preferences at once.
        mPreferences.edit()
                .putString(mKey + "_ringtone", mMessageRingtone)
                .putString(mKey + "_light", mMessageLightColorHexString)
                .putString(mKey + "_vibrate", mMessageVibrateType.name())
                .putInt(mKey + "_popup", mMessagePopupNotificationType)
                .putString(mKey + "_group_channel", mGroupNotificationId)
                .putString(mKey + "_message_channel", mMessageNotificationId)
                .apply();
    }

    /** The next channel id: the number after the last separator goes up by one. */
    public void increaseGroupNotificationId() {
        // Finds the index just past the last separator. For "globalGroups:::Groups:::1",
        // lastIndexOf gives 21 and adding 3 gives 24, the start of "1", so the id becomes
        // "globalGroups:::Groups:::2". A non-numeric tail makes parseInt throw
        // NumberFormatException. The new id stays in memory until save.
        int number = mGroupNotificationId.lastIndexOf(CHANNEL_NUMBER_SEPARATOR) + CHANNEL_NUMBER_SEPARATOR.length();
        mGroupNotificationId = mGroupNotificationId.substring(0, number)
                + (Integer.parseInt(mGroupNotificationId.substring(number)) + 1);
    }

    public String getMessageRingtone() {
        return mMessageRingtone;
    }

    /** The ringtone as a sound URI; null when silent. */
    public Uri getMessageRingtoneUri() {
        // An empty string means silent and gives null; any other value is parsed as it is.
        return TextUtils.isEmpty(mMessageRingtone) ? null : Uri.parse(mMessageRingtone);
    }

    public void setMessageRingtone(String messageRingtone) {
        mMessageRingtone = messageRingtone;
    }

    public String getMessageLightColorHexString() {
        return mMessageLightColorHexString;
    }

    public void setMessageLightColorHexString(String messageLightColorHexString) {
        mMessageLightColorHexString = messageLightColorHexString;
    }

    public VibrationPreference.Type getMessageVibrateType() {
        return mMessageVibrateType;
    }

    public void setMessageVibrateType(VibrationPreference.Type messageVibrateType) {
        mMessageVibrateType = messageVibrateType;
    }

    public int getMessagePopupNotificationType() {
        return mMessagePopupNotificationType;
    }

    public void setMessagePopupNotificationType(int messagePopupNotificationType) {
        mMessagePopupNotificationType = messagePopupNotificationType;
    }

    public String getmGroupNotificationId() {
        return mGroupNotificationId;
    }

    public void setmGroupNotificationId(String groupNotificationId) {
        mGroupNotificationId = groupNotificationId;
    }

    public String getmMessageNotificationId() {
        return mMessageNotificationId;
    }

    public void setmMessageNotifcationId(String messageNotificationId) {
        mMessageNotificationId = messageNotificationId;
    }
}

/*
 * Extends the custom notifications screen with a second set of message-style preferences for group
 * chats, backed by a second policy fetched with index 1. init binds the preferences by key, and
 * setupPolicy loads both policies and seeds shared preferences and widgets from them. Later edits
 * reach onSharedPreferenceChanged, whose handlers refresh summaries and copy the values into the
 * group chat policy. finish writes the notification channel on Android O and later, then saves
 * that policy. The fields stay null until init runs, and every other method dereferences them.
 */
package unique.packagename.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import unique.packagename.R;
import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

/**
 * Notifications settings section.
 */
public class SettingsNotificationsActivity extends CustomNotificationsActivity {

    /**
     * findPreference returns null for a key absent from the XML, so a renamed key surfaces later
     * as a NullPointerException.
     */
    protected RingtonePreference mRingtoneGroupChat;
    protected ListPreference mLightGroupChat;
    protected VibrationPreference mVibrationGroupChat;
    protected PopupNotificationPreference mPopupNotificationGroupChat;

    /**
     * Set only in setupPolicy, so the handlers and finish depend on that method having run first.
     */
    protected Policy mPolicyGroupChat;

    @Override
    public void init() {

        PreferenceScreen targetPrefs = this.getPreferenceScreen();
        mRingtoneMessages = (RingtonePreference) targetPrefs.findPreference("custom_notifications_message_tone");
        mRingtoneCall = (RingtonePreference) targetPrefs.findPreference("custom_notifications_call_tone");
        mUseCustomNotifications = null;
        mCallCategory = targetPrefs.findPreference("custom_notifications_call_category");
        mMessagesCategory = targetPrefs.findPreference("custom_notifications_message_category");
        mLightMessages = (ListPreference) targetPrefs.findPreference("custom_notifications_message_light");
        mVibrationMessages = (VibrationPreference) targetPrefs.findPreference("custom_notifications_message_vibration");
        mPopupNotificationMessages = (PopupNotificationPreference) targetPrefs.findPreference("custom_notifications_message_popup_notification");
        mVibrationCall = (VibrationPreference) targetPrefs.findPreference("custom_notifications_call_vibration");

        mRingtoneGroupChat = (RingtonePreference) targetPrefs.findPreference("custom_notifications_group_chat_tone");
        mLightGroupChat = (ListPreference) targetPrefs.findPreference("custom_notifications_group_chat_light");
        mVibrationGroupChat = (VibrationPreference) targetPrefs.findPreference("custom_notifications_group_chat_vibration");
        mPopupNotificationGroupChat = (PopupNotificationPreference) targetPrefs.findPreference("custom_notifications_group_chat_popup_notification");
    }

    @Override
    public void setupListeners() {
        // The ringtone listener writes the value itself; see the listener below.
        mRingtoneGroupChat.setOnPreferenceChangeListener(getRingtoneGroupChatOnPreferenceChangeListener());
        super.setupListeners();
    }

    @Override
    public void setupPolicy() {
        PoliciesRepository repository = new PoliciesRepository();
        // Index 0 is the policy the superclass works with through mPolicy, and
        // setupParametersFromPolicy writes its values into the same editor.
        mPolicy = repository.fetch("settings_global", 0);

        // A single editor is shared so that both policies' values are applied together at the end.
        final SharedPreferences.Editor ed = mSharedPreferences.edit();

        setupParametersFromPolicy(ed);

        mPolicyGroupChat = repository.fetch("settings_global", 1);
        // The ringtone goes through the editor, while light, vibration and popup are pushed
        // straight into their preference widgets.
        ed.putString(mRingtoneGroupChat.getKey(), mPolicyGroupChat.getMessageRingtone());
        mLightGroupChat.setValue(mPolicyGroupChat.getMessageLightColorHexString());
        mVibrationGroupChat.setType(mPolicyGroupChat.getMessageVibrateType());
        mPopupNotificationGroupChat.setType(mPolicyGroupChat.getMessagePopupNotificationType());

        ed.apply();
        // apply updates the in-memory preferences at once, so the summaries read the values just
        // written.
        updateSummary();
        setFirstChannelId();
    }

    /**
     * This overwrites the ids on mPolicy, the index 0 policy, every time setupPolicy runs; the
     * group chat policy's id is left as fetched.
     */
    private void setFirstChannelId() {
        mPolicy.setmGroupNotificationId("globalGroups:::Groups:::1");
        mPolicy.setmMessageNotifcationId("globalMessage:::Chats:::1");
    }

    @Override
    public void updateSummary() {
        // Group chat summaries are refreshed first, then the superclass refreshes its own.
        updateGroupChatRingtoneSummary();
        updateGroupChatLightSummary();
        updateGroupChatVibrationtSummary();
        updatePopupNotificationGroupChatSummary();
        super.updateSummary();
    }

    private void updateGroupChatRingtoneSummary() {
        String name = getGroupChatRingtonePath();
        mRingtoneGroupChat.setSummary(getSummaryRingtone(name));
    }

    private void updateGroupChatLightSummary() {
        CharSequence entry = mLightGroupChat.getEntry();
        final CharSequence summary;
        // getEntry is null when the stored value matches no entry, so an unknown or unset color
        // shows the "none" text.
        if (TextUtils.isEmpty(entry)) {
            summary = getContext().getString(R.string.messages_light_string_none);
        } else {
            summary = entry;
        }
        mLightGroupChat.setSummary(summary);
    }

    private void updateGroupChatVibrationtSummary() {
        mVibrationGroupChat.setSummary(mVibrationGroupChat.getEntry());
    }

    private void updatePopupNotificationGroupChatSummary() {
        mPopupNotificationGroupChat.setSummary(mPopupNotificationGroupChat.getEntry());
    }

    private String getGroupChatRingtonePath() {
        // When the key has never been written, the system default notification sound URI is shown
        // and stored instead.
        return mSharedPreferences.getString(mRingtoneGroupChat.getKey(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    /**
     * Each handler refreshes the summary, then copies the widget value into the policy; the policy
     * itself is persisted only in finish.
     */
    private void handleLightGroupChat() {
        updateGroupChatLightSummary();
        mPolicyGroupChat.setMessageLightColorHexString(mLightGroupChat.getValue());
    }

    private void handleGroupChatRingtone() {
        updateGroupChatRingtoneSummary();
        mPolicyGroupChat.setMessageRingtone(getGroupChatRingtonePath());
    }

    private void handleGroupChatVibration() {
        updateGroupChatVibrationtSummary();
        mPolicyGroupChat.setMessageVibrateType(mVibrationGroupChat.getType());
    }

    private void handlePopupNotificationGroupChat() {
        updatePopupNotificationGroupChatSummary();
        mPolicyGroupChat.setMessagePopupNotificationType(mPopupNotificationGroupChat.getType());
    }

    private Preference.OnPreferenceChangeListener getRingtoneGroupChatOnPreferenceChangeListener() {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // String.valueOf turns a null value into the text "null", which is then stored as
                // the path.
                setGroupChatRingtonePathToShardePreference(String.valueOf(newValue));
                handleGroupChatRingtone();
                // Returning false stops the framework from persisting the value, since it was
                // already written just above.
                return false;
            }
        };
    }

    private void setGroupChatRingtonePathToShardePreference(final String ringtonePath) {
        final SharedPreferences.Editor ed = mSharedPreferences.edit();
        ed.putString(mRingtoneGroupChat.getKey(), ringtonePath);
        ed.apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Group chat keys are matched first; any other key falls through to the superclass.
        if (mRingtoneGroupChat.getKey().equals(key)) {
            handleGroupChatRingtone();
        } else if (mLightGroupChat.getKey().equals(key)) {
            handleLightGroupChat();
        } else if (mVibrationGroupChat.getKey().equals(key)) {
            handleGroupChatVibration();
        } else if (mPopupNotificationGroupChat.getKey().equals(key)) {
            handlePopupNotificationGroupChat();
        } else super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    @Override
    public void finish() {
        // Notification channels exist only from Android O, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            savePoliciesToNotificationsChannels();
        }

        // Saved after the channel step, so an id advanced there is persisted with the policy.
        mPolicyGroupChat.save();

        super.finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void savePoliciesToNotificationsChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        boolean matchFound = false;
        // Only a channel in the "Groups" group whose id equals the policy's current group id
        // counts as a match; channels without a group are skipped.
        for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
            // A match needs both the "Groups" group and the current group id of the group chat
            // policy. Channels without a group are skipped.
            if ((channel.getGroup() != null && channel.getGroup().equals("Groups"))
                    && channel.getId().equals(mPolicyGroupChat.getmGroupNotificationId())) {
                // An app cannot change the sound or vibration of an existing channel, so the
                // channel is deleted and rebuilt.
                notificationManager.deleteNotificationChannel(mPolicyGroupChat.getmGroupNotificationId());
                // The id is advanced before recreating, because recreating a deleted id would
                // bring back its old settings.
                mPolicyGroupChat.increaseGroupNotificationId();
                NotificationChannel mChannel = new NotificationChannel(mPolicyGroupChat.getmGroupNotificationId(), getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setShowBadge(true);
                mChannel.setSound(mPolicyGroupChat.getMessageRingtoneUri(), null);
                // Vibration is enabled for every type except TYPE_OFF.
                mChannel.enableVibration(!mPolicyGroupChat.getMessageVibrateType().equals(VibrationPreference.Type.TYPE_OFF));
                mChannel.setGroup("Groups");
                notificationManager.createNotificationChannel(mChannel);
                matchFound = true;
            }
        }

        // For example, on a first run with no channels, a channel is created under the policy's
        // current id, unchanged.
        if (!matchFound) {
            NotificationChannel mChannel = new NotificationChannel(mPolicyGroupChat.getmGroupNotificationId(), getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setShowBadge(true);
            mChannel.setSound(mPolicyGroupChat.getMessageRingtoneUri(), null);
            mChannel.enableVibration(!mPolicyGroupChat.getMessageVibrateType().equals(VibrationPreference.Type.TYPE_OFF));
            mChannel.setGroup("Groups");
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public String getStringTitle() {
        return getString(R.string.settings_notifications);
    }

    @Override
    public int getXMLResource() {
        return R.xml.settings_notifications;
    }

    @Override
    public void handleExtraPolicyFV() {
        //NOP
    }

    @Override
    public String getChannelName() {
        // Display name for every group chat channel created here.
        return "Default";
    }
}

/*
 * Builds a notification settings screen whose subclass supplies the title, the preference XML and
 * the preference fields. onCreate runs in a fixed order: it inflates the XML, init() binds the
 * fields, the change listener is registered, setupPolicy() loads mPolicy and fills the
 * preferences, and handleExtraPolicyFV() adds the screen's own values. After that, each change to
 * a message preference is copied into mPolicy and every summary is redrawn. finish() saves
 * mPolicy, and onDestroy removes the listener.
 */
package unique.packagename.contacts;

import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import unique.packagename.R;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

/**
 * A notification settings screen: its subclass names the preference XML and points the message
 * and call fields at its preferences in init(); this class keeps their summaries, copies message
 * changes into mPolicy and saves it on close.
 */
public abstract class CustomNotificationsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The ringtone, light, vibration and popup fields are used by updateSummary and
     * onSharedPreferenceChanged without null checks, so init() must set every one of them.
     */
    protected RingtonePreference mRingtoneMessages;
    protected RingtonePreference mRingtoneCall;
    /** The switch for custom notifications; null on screens that have none. */
    protected CheckBoxPreference mUseCustomNotifications;
    protected Preference mCallCategory;
    protected Preference mMessagesCategory;
    protected ListPreference mLightMessages;
    protected VibrationPreference mVibrationMessages;
    protected PopupNotificationPreference mPopupNotificationMessages;
    protected VibrationPreference mVibrationCall;

    /**
     * Holds the values being edited: onSharedPreferenceChanged writes into it and finish() saves
     * it, so setupPolicy must assign it before any change or close.
     */
    protected Policy mPolicy;
    protected SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the group that the screen's notification channels name
            getSystemService(NotificationManager.class).createNotificationChannelGroup(new NotificationChannelGroup("Groups", "Groups"));
        }
        setTitle(getStringTitle());
        addPreferencesFromResource(getXMLResource());
        // Taken from the preference screen so that it is the same store the preferences write to;
        // setupListeners registers on it, so it must be set before that call.
        mSharedPreferences = getPreferenceScreen().getSharedPreferences();
        // init must run before setupListeners and setupPolicy, because both use the preference
        // fields it binds.
        init();
        // The listener is registered before setupPolicy, so any preference change that setupPolicy
        // commits also fires onSharedPreferenceChanged.
        setupListeners();
        setupPolicy();
        handleExtraPolicyFV();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener that setupListeners added, so the destroyed activity gets no more
        // callbacks.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    public abstract void init();

    public void setupListeners() {
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /** Loads mPolicy and sets the preferences from it, then the summaries. */
    public abstract void setupPolicy();

    /**
     * RingtonePreference has no value setter, so the message ringtone goes through the editor,
     * while the light, vibration and popup preferences are set directly. The caller must commit ed
     * for the ringtone to be stored.
     */
    protected void setupParametersFromPolicy(SharedPreferences.Editor ed) {
        ed.putString(mRingtoneMessages.getKey(), mPolicy.getMessageRingtone());
        mLightMessages.setValue(mPolicy.getMessageLightColorHexString());
        mVibrationMessages.setType(mPolicy.getMessageVibrateType());
        mPopupNotificationMessages.setType(mPolicy.getMessagePopupNotificationType());
    }

    public void updateSummary() {
        // A ringtone key that was never stored falls back to the system default notification
        // sound, and the call key falls back to the default ringtone; an empty stored path reads
        // as silent.
        mRingtoneMessages.setSummary(getSummaryRingtone(mSharedPreferences.getString(mRingtoneMessages.getKey(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())));
        mRingtoneCall.setSummary(getSummaryRingtone(mSharedPreferences.getString(mRingtoneCall.getKey(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString())));
        // When the light value matches no entry, getEntry gives null, and the summary shows the
        // "none" string instead of a blank.
        CharSequence light = mLightMessages.getEntry();
        mLightMessages.setSummary(TextUtils.isEmpty(light) ? getString(R.string.messages_light_string_none) : light);
        mVibrationMessages.setSummary(mVibrationMessages.getEntry());
        mPopupNotificationMessages.setSummary(mPopupNotificationMessages.getEntry());
        mVibrationCall.setSummary(mVibrationCall.getEntry());
    }

    /** The title of the ringtone at the path; an empty path is silent. */
    protected String getSummaryRingtone(String ringtonePath) {
        if (TextUtils.isEmpty(ringtonePath)) {
            return getString(R.string.ringtone_silent);
        }
        Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtonePath));
        // When the URI does not resolve to a ringtone, the summary shows the raw path.
        return ringtone == null ? ringtonePath : ringtone.getTitle(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the four message preferences are copied into mPolicy. The ringtone is read from the
        // shared preferences, with a missing value read as empty (silent); the others come from
        // their preference objects.
        if (mRingtoneMessages.getKey().equals(key)) {
            mPolicy.setMessageRingtone(sharedPreferences.getString(key, ""));
        } else if (mLightMessages.getKey().equals(key)) {
            mPolicy.setMessageLightColorHexString(mLightMessages.getValue());
        } else if (mVibrationMessages.getKey().equals(key)) {
            mPolicy.setMessageVibrateType(mVibrationMessages.getType());
        } else if (mPopupNotificationMessages.getKey().equals(key)) {
            mPolicy.setMessagePopupNotificationType(mPopupNotificationMessages.getType());
        }
        // Every change redraws all summaries, including changes to keys that matched no branch.
        updateSummary();
    }

    @Override
    public void finish() {
        // Saves on every close, whether or not anything changed; mPolicy must be non-null by now.
        mPolicy.save();
        super.finish();
    }

    public Context getContext() {
        return this;
    }

    public abstract String getStringTitle();

    public abstract int getXMLResource();

    /** Runs after setupPolicy for what a screen's policy needs beyond the common values. */
    public abstract void handleExtraPolicyFV();

    /** The visible name of the notification channels the screen creates. */
    public abstract String getChannelName();
}

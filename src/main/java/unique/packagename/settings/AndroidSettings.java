/*
 * Reads the app's settings from the default shared preferences, each with a default taken from
 * build constants or from other settings when the key is absent, and creates SettingsEditor
 * instances for writing. Every read goes through getValue as a string, and the typed getters parse
 * it, falling back on their defaults.
 */
package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.voipswitch.settings.Settings;

import java.io.File;
import java.util.Arrays;

import unique.packagename.VippieApplication;
import unique.packagename.util.VersionManager;
import unique.packagename.version.VParameters;

/**
 * The app's settings, kept in the default shared preferences under the settings_key_* keys.
 */
public class AndroidSettings extends Settings {

    public static final String KEY_REGISTRATION_NUMBER = "settings_key_registration_username";
    public static final String KEY_COUNTRY_CODE = "settings_key_country_code";
    public static final String KEY_REFERRED = "settings_key_referred";
    public static final String KEY_SIP_SERVER = "settings_key_sip_server";
    public static final String KEY_SIP_PORT = "settings_key_sip_port";
    public static final String KEY_TRANSPORT = "settings_key_transport";
    public static final String KEY_SECURITY_TRANSPORT = "settings_key_security_transport";
    public static final String KEY_OUTBOUND_PROXY = "settings_key_outbound_proxy";
    public static final String KEY_STUN_MODE = "settings_key_stun_mode";
    public static final String KEY_STUN_SERVER = "settings_key_stun_server";
    public static final String KEY_ICE = "settings_key_ice";
    public static final String KEY_TURN = "settings_key_turn";
    public static final String KEY_TURN_SERVER = "settings_key_turn_server";
    public static final String KEY_TURN_REALM = "settings_key_turn_realm";
    public static final String KEY_TURN_USER_NAME = "settings_key_turn_user_name";
    public static final String KEY_TURN_PASSWORD = "settings_key_turn_password";
    public static final String KEY_SIP_PRESENCE_PUBLISH = "settings_key_sip_presence_publish";
    public static final String KEY_PUSH_NOTIFICATION = "settings_key_push_notification";
    public static final String KEY_CALL_THROUGH = "settings_key_call_through";

    private final SharedPreferences mPreferences;

    public AndroidSettings(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected String getValue(String key, String defaultValue) {
        // getAll() lets a value stored with any type be read. A boolean stored by setReferred
        // comes back as "true", and a long as its decimal digits. Absent keys give the default
        // unchanged.
        Object value = mPreferences.getAll().get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * Each call returns a new editor with its own pending changes, and they reach the preferences
     * only when that editor commits.
     */
    public SettingsEditor getEditor() {
        return new SettingsEditor(mPreferences);
    }

    /** The phone number the account was registered with. */
    public String getRegistrationNumber() {
        return getValue(KEY_REGISTRATION_NUMBER, "");
    }

    public String getCoutryCode() {
        return getValue(KEY_COUNTRY_CODE, "");
    }

    /** Whether the install referral has been reported. */
    public boolean hasReferred() {
        return Boolean.parseBoolean(getValue(KEY_REFERRED, "false"));
    }

    public void setReferred() {
        // Written as a boolean and read back through getValue as the string "true". commit()
        // writes synchronously before returning.
        mPreferences.edit().putBoolean(KEY_REFERRED, true).commit();
    }

    /**
     * A stored value that is not a whole int, such as "abc", "3.5" or a long beyond int range,
     * gives the default instead of throwing.
     */
    private int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getValue(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        // Boolean.parseBoolean is true only for "true" in any case, so a stored "yes" or "1" reads
        // as false even when the default is true.
        return Boolean.parseBoolean(getValue(key, String.valueOf(defaultValue)));
    }

    /** The build's SIP server, else the host of the web API, which serves the same accounts. */
    @Override
    public String getSipServer() {
        // The build constant wins when set; otherwise the host part of the web API server URI is
        // used. A stored value overrides both, but this default is still worked out on every call.
        String server = VersionManager.SIP_SERVER;
        if (TextUtils.isEmpty(server)) {
            server = Uri.parse(VippieApplication.getWAServersProvider().getServer()).getHost();
        }
        return getValue(KEY_SIP_SERVER, server);
    }

    @Override
    public int getSipPort() {
        return getInt(KEY_SIP_PORT, VParameters.SIP_PORT);
    }

    /** 0 UDP, 1 TCP, 2 TLS (Settings.Transport). */
    public int getTransport() {
        // The default is the position of the build's transport name in Transport.NAMES. indexOf
        // gives -1 if the name is not in the list.
        return getInt(KEY_TRANSPORT, Arrays.asList(Transport.NAMES).indexOf(VersionManager.SIP_TRANSPORT_MODE));
    }

    /** 0 RTP, 1 SRTP optional, 2 SRTP mandatory, 3 ZRTP (Settings.TransportStream). */
    public int getSecurityTransport() {
        // With SRTP on in the build the default is 1, SRTP optional; otherwise it is 0, plain RTP.
        return getInt(KEY_SECURITY_TRANSPORT, VersionManager.USE_SRTP_FOR_MEDIA ? 1 : 0);
    }

    public File getZrtpConfigFile(Context context) {
        return new File(context.getFilesDir(), "zrtp.cfg");
    }

    public String getOutboundProxy() {
        return getValue(KEY_OUTBOUND_PROXY, "");
    }

    /** 1 the SIP server is the STUN server, 2 the STUN server setting, otherwise no STUN. */
    public int getStunMode() {
        return getInt(KEY_STUN_MODE, VersionManager.STUN_MODE);
    }

    public String getStunServer() {
        return getValue(KEY_STUN_SERVER, VersionManager.STUN_SERVER);
    }

    public boolean isIceEnabled() {
        return getBoolean(KEY_ICE, VersionManager.ENABLED_ICE);
    }

    public boolean isTurnEnabled() {
        return getBoolean(KEY_TURN, false);
    }

    /** host:port, by default on the SIP server. */
    public String getTurnServer() {
        // The default is built from getSipServer(), so it follows a stored SIP server; the port is
        // VParameters.TURN_PORT.
        return getValue(KEY_TURN_SERVER, getSipServer() + ":" + VParameters.TURN_PORT);
    }

    public String getTurnRealm() {
        return getValue(KEY_TURN_REALM, "");
    }

    public String getTurnUsername() {
        // When not set, the TURN credentials default to the account's own username and password.
        return getValue(KEY_TURN_USER_NAME, getUserName());
    }

    public String getTurnPassword() {
        return getValue(KEY_TURN_PASSWORD, getPassword());
    }

    public boolean isSipPresencePublishEnabled() {
        return getBoolean(KEY_SIP_PRESENCE_PUBLISH, false);
    }

    /** Calls to phone numbers go through an access number (CallthroughActivity). */
    public boolean isCallThruEnabled() {
        return getBoolean(KEY_CALL_THROUGH, VParameters.CALL_THROUGH_ENABLE);
    }

    /** There is no push service here, so it is off unless set. */
    public boolean isPushNotificationEnabled() {
        return getBoolean(KEY_PUSH_NOTIFICATION, false);
    }
}

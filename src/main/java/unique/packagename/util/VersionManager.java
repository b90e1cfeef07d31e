/*
 * Holds the dialer's build-wide configuration as static constants, such as SIP transport and
 * tunnel settings, feature switches, date formats, ICE servers and the balance, rate-check and
 * callback modes, next to helpers that describe the device and the installed package. Static
 * initializers run at class load: they read the API level and manufacturer from Build, switch one
 * formatter to UTC and fill the ICE server list. getCpuInfo keeps its result in a static field
 * after the first call. The only per-instance state, PREFIXES_TO_TRUNCATE, exists once
 * init(Context) has run, and getInstance returns null before that.
 */
package unique.packagename.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.voipswitch.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.webrtc.PeerConnection;

import unique.packagename.VippieApplication;
import unique.packagename.util.imageloader.AppImageLoader;

public class VersionManager {

    /**
     * Parsed once at class load from the string form of the SDK level, so "19" becomes 19;
     * isAndroid2 and getApiLevel both read this value.
     */
    private static int sApiLevel = Integer.parseInt(Build.VERSION.SDK);

    /**
     * Exact match on the lowercased manufacturer, so "Samsung" counts but a longer name that
     * merely contains it does not.
     */
    private static boolean sSamsung = Build.MANUFACTURER.toLowerCase().equals("samsung");

    public final static String SIP_TRANSPORT_MODE = "UDP";
    public final static String SIP_TUNNEL_LOCAL_IP = "voiceline.example";
    public final static int SIP_TUNNEL_PORT = 1305;
    public final static String SIP_TUNNEL_REMOTE_IP = "voiceline.example";
    public final static int SIP_TUNNEL_REMOTE_PORT = 6060;
    public final static boolean USE_NEW_SYNCHRONISATION = true;

    public final static boolean RELEASE = true;

    public final static boolean DEMO = false; // true if demo mode
    public final static boolean ENABLED_ICE = true;
    public final static boolean TUNNEL_ENABLED = false;
    public final static boolean SIP_IS_OUR_VOIP_SWITCH_SERVER = true;
    public final static boolean USE_SRTP_FOR_MEDIA = true;
    public final static boolean SETTING_SIP_ADVANCED_ENABLE = true;
    public final static String  SETTING_SIP_ADVANCED_ENABLE_FIELD_BIT = "";
    public final static boolean SEND_X_VIPPIE_HEADERS = true;
    public final static boolean USE_AUTH_NAME = false;
    public final static boolean ALWAYS_REGISTER = false;
    public final static boolean USE_SRV_RECORDS = false;
    public final static boolean FULL_PRESENCE_LOGS_ENABLED = false;
    public final static boolean CALL_QUALITY_INDICATOR_ENABLED = true;
    public final static boolean CALL_SRTP_INDICATOR_ENABLED = false;
    public final static boolean CONNECTION_RECEIVER_ENABLED = true;
    public final static boolean SHOW_REGISTER_NOTIFICATION = false;
    public final static boolean CHECK_REGISTER_FOR_SIP_ACTION = false;
    public final static boolean SHOW_DOMAIN_IN_NOTIFCATOR = true;
    public final static boolean SIP_OUTBOUNDPROXY_ROUTE_HIDE = false;
    public final static boolean EXTERNAL_CALL_TO_SIP_LOGIN_ENABLED = false;

    public final static String SIP_USERNAME = "";
    public final static String SIP_PASSWORD = "";
    public final static String SIP_SERVER = "";
    // SIP Messages settings
    public static final String VIPPIE_IM_LABEL = "Sample Phone";
    public static final String VIPPIE_IM_LABEL_READ = "Sample Phone";
    public static final String VIPPIE_IM_SCHEME = "http://schemas.google.com/g/2005#Sample Phone";
    public static final String APP_URI_PREFIX = "vnd.android.cursor.item/vnd.ne.jp.otech.sip";
    /**
     * Each item type below is APP_URI_PREFIX plus a suffix, so APP_MESSAGE_URI_ITEM_TYPE ends in
     * ".message" and APP_MESSAGE_OUT_URI_ITEM_TYPE ends in ".message.out".
     */
    public static final String APP_MESSAGE_URI_ITEM_TYPE = APP_URI_PREFIX + ".message";
    public static final String APP_MESSAGE_OUT_URI_ITEM_TYPE = APP_URI_PREFIX + ".message.out";
    public static final String APP_PHONE_OUT_URI_ITEM_TYPE = APP_URI_PREFIX + ".phone.out";
    public static final String APP_VIDEO_URI_ITEM_TYPE = APP_URI_PREFIX + ".video";
    public static final String APP_PHONE_URI_ITEM_TYPE = APP_URI_PREFIX + ".phone";
    public static final String ADVERTISEMENT_URL = "";
    public static final String LOGIN_CREDENTIAL_URL = "";
    public static final String CUSTOM_MENU_ITEM_TEXT = "";
    public static final String CUSTOM_MENU_ITEM_URL = "";
    public static final boolean HAS_CUSTOM_MENU_ITEM = false;
    public static final boolean HAS_LOGIN_PAGE = false;
    public static final boolean EVENT_SPLASH = true;
    public static final String SIGN_UP_URL = "";
    public static final String LICENSE_PROVIDER = "vshop";
    public static final boolean SMS = true;
    public static final boolean LOGIN_VIA_EMAIL = true;
    public static final boolean EVENTS_SYNC_ENABLE = true;
    /**
     * 900 seconds is 15 minutes between event syncs.
     */
    public static final int EVENTS_SYNC_PERIOD = 900; // in seconds
    public static final String EVENT_SYNC_START_DATE_FOR_DEBUG = "";

    /**
     * With a three-letter year field, SimpleDateFormat prints the year as a plain number of at
     * least three digits, so a four-digit year is printed in full.
     */
    public static final String DATE_FORMAT = "yyy-MM-dd'T'HH:mm:ss";
    public static final String DATE_FORMAT2 = "yyy-MM-dd HH:mm:ss";
    /**
     * SDF and SDF2 use the device's default time zone; only SDF_UTC is switched to UTC, by the
     * static block below, which runs at class load before any caller can reach it.
     */
    public static final SimpleDateFormat SDF = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    public static final SimpleDateFormat SDF_UTC = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    public static final SimpleDateFormat SDF2 = new SimpleDateFormat(DATE_FORMAT2, Locale.US);
    static {
        SDF_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * The pattern ends in a literal 'GMT', so the text is only accurate when the formatter using
     * it is set to UTC or GMT.
     */
    public static final String DATE_API_IF_MODIFY_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    public static final int PAYMENT_NONE = 0;
    public static final int PAYMENT_GOOGLE_PROVIDER = 1;
    public static final int PAYMENT_AMAZON_PROVIDER = 2;
    public static final int PAYMENT_IVIPPIE_PROVIDER = 3;

    // Regional Constants
    public static final String PREFIX_GREETINGS = "750";
    public static final String PREFIX_VOICEMAIL = "950msg";
    /**
     * PREFIX_GROUP_CHAT_CALL is declared further down, but it is a compile-time constant named
     * through the class, so its value "88881" is already in place here.
     */
    public static final String[] PREFIXES_TO_AVOID_MODIFY = { VersionManager.PREFIX_GROUP_CHAT_CALL, PREFIX_VOICEMAIL, PREFIX_GREETINGS };
    /**
     * Instance field set only by initializeVariable during init, and null on a VersionManager
     * built any other way.
     */
    public String[] PREFIXES_TO_TRUNCATE;
    public static final String PARKING_NUMBER = "9999";
    /**
     * Public mutable list shared by all callers; the static block below adds eight STUN entries,
     * the same four hosts first over tcp and then over udp, in that order.
     */
    public static final List<PeerConnection.IceServer> ICE_SERVER_LIST = new ArrayList<PeerConnection.IceServer>();
    public static final boolean DIALPAD_IN_ADD_TRANSFER_ENABLED = true;
    public static final String PLATFORM_NAME = "and";

    static {
        ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302?transport=tcp"));
        ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun1.l.google.com:19302?transport=tcp"));
        ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun2.l.google.com:19302?transport=tcp"));
        ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun3.l.google.com:19302?transport=tcp"));
        ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302?transport=udp"));
        ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun1.l.google.com:19302?transport=udp"));
        ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun2.l.google.com:19302?transport=udp"));
        ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun3.l.google.com:19302?transport=udp"));
    }

    public final static String SIP_USER_AGENT_NAME = "";

    // enable geolocation
    public final static boolean GEOLOCATION                    = true;
    public final static String PREFIX_GROUP_CHAT_CALL             = "88881";
    public final static String SMS_ACTIVATION_CODE_REGEX          = "Your Sample Phone code is:";
    public final static String SMS_ACTIVATION_CODE_SENDER         = "Sample Phone";
    // Balance/CallBack server type
    public final static int BALANCE_NONE        = 0;
    public final static int BALANCE_RESELLER    = 2;
    public final static int BALANCE_HTTP        = 3;
    public final static int BALANCE_PORTA       = 4;
    public final static int BALANCE_VIPPIE       = 5;
    /**
     * Selects the balance mode; with BALANCE_VIPPIE (5) isBalanceSupported returns true.
     */
    public final static int BALANCE             = BALANCE_VIPPIE;

    public final static int CHECK_RATE_NONE        = 0;
    public final static int CHECK_RATE_RESELLER    = 2;
    public final static int CHECK_RATE_HTTP        = 3;
    public final static int CHECK_RATE_HTTP_VIPPIE2 = 4;
    /**
     * With CHECK_RATE_HTTP_VIPPIE2 (4) isCheckRateSupported returns true.
     */
    public final static int CHECK_RATE             = CHECK_RATE_HTTP_VIPPIE2;

    public final static int CALLBACK_NONE       = 0;
    public final static int CALLBACK_VPS       = 1;
    public final static int CALLBACK_HTTP       = 2;

    public final static int STUN_MODE                = 1;
    public final static String STUN_SERVER          = "";

    public final static String LOG_SMTP_HOST     = "mail.example";
    public final static int LOG_SMTP_PORT     = 25;
    public final static boolean  LOG_SMTP_AUTH = true;
    public final static String LOG_SMTP_USER     = "donotreply@mail.example";
    public final static String LOG_SMTP_PASS     = "<SMTP_PASSWORD>";
    public final static String LOG_SMTP_FROM     = "donotreply@mail.example";
    public final static String LOG_SMTP_TO       = "logs@mail.example";
    /**
     * Evaluated at class load to "[Sample Phone] Dialer - Sys Log".
     */
    public final static String LOG_SMTP_SUBJECT  = String.format("[%s] Dialer - Sys Log", "Sample Phone");
    // Call Back/Balance servers constants
    public static final String BALANCE_URL = null;
    public static final String CALLBACK_URL = null;
    public final static String RECHARGE_BUTTON_TEXT = "Recharge";
    public final static int DEFAULT_PREFERENCE_GSM     = 0;
    public final static int DEFAULT_PREFERENCE_WIFI    = 0;
    public final static int DEFAULT_PREFERENCE_OFFLINE = 1;
    // Reselling constants
    public final static String REGION_ISO_DEFALUT = "GB";
    public final static boolean RATES_ISO_FROM_WA = false;
    // Invite friends options
    public final static int INVITE_SMS  = 0;
    public final static int INVITE_EMAIL = 1;
    public final static int INVITE_FACEBOOK = 2;
    public final static int INVITE_TWITTER = 3;
    /**
     * The order here is the order in which the invite options are listed.
     */
    public final static int[] INVITE_FRIENDS_OPTIONS = { INVITE_SMS, INVITE_EMAIL,  INVITE_FACEBOOK,  INVITE_TWITTER};
    // Max call count
    public final static int MAX_CALLS_COUNT          = 2;

    // UI Indicators
    public final static int NOTIFICATION_LIGHT_ON_MS = 100;
    public final static int NOTIFICATION_LIGHT_OFF_MS = 200;

    // -----------------------------
    public final static boolean VIDEO = true;
    public final static boolean EMOT_ICONS = true;
    public final static boolean VIPPIE_SEARCH = true;
    public final static int START_TAB = 0;
    public final static boolean IS_VIPPIE = true;
    public final static boolean ALLOW_USER_CODECS_CUSTOMIZATION = false;
    public final static boolean CONTACTS_SYNC_UPLOAD_CONTACT_ENABLE = false;
    public final static boolean CONTACTS_SYNC_DOWNLOAD_CONTACT_PBX_ENABLE = false;
    public final static boolean CONTACTS_SYNC_MERGE_TO_ALL_NATIVE_PHONE_ENABLE = false;
    public final static int CONTACTS_SYNC_PERIOD = 86400; // in seconds (86 400 - 1 day)
    public final static boolean VOICEMAIL                     = true;
    public final static boolean CONTACTS_GROUPS = false;
    public final static boolean AUTO_ANSWER_ON_CALL              = false;      // should next call be answered automatically
    public final static boolean DEVELOPER_OPTIONS = true;

    //-------------------------------------------------------------------------------
    public final static int VERSION_MARKET      = 0;
    public final static int VERSION_RESELLER    = 1;
    // --------------------
    public final static int VERSION = VERSION_MARKET;

    //-------------------------------------------------------------------------------
    public final static int REGISTRATION_ONLY_NUMBER = 1;
    public final static int REGISTRATION_ONLY_EMAIL  = 2;
    public final static int REGISTRATION_BOTH        = 3;

    public final static boolean CUSTOM_SERVER  =  false;

    public static final int ACTIVATION_NONE = 0;
    public static final int ACTIVATION_OP_CODE  = 1;
    /**
     * ACTIVATION_NONE (0) is chosen, so the op-code activation kind is not selected.
     */
    public static final int ACTIVATION_TYPE  = ACTIVATION_NONE;
    public static final String ACTIVATION_PREFIX_URL = "https://www.voiceline.example/VSL/export.ashx";

    /**
     * CALLBACK_NONE makes isCallbackSupported return false.
     */
    public static final int CALLBACK = CALLBACK_NONE;

    //Payments
    public static final int PAYMENT_PROVIDER = 3;

    /**
     * Not final, so any code can reassign this path at run time.
     */
    public static String FOLDER_PATH = "/sdcard/";
    public static final AppImageLoader.TypePhoto TYPE_PHOTO = AppImageLoader.TypePhoto.CIRCLE;

    /**
     * True from API level 5 upward, so level 4 gives false and level 5 gives true.
     */
    public static boolean isAndroid2() {
        return sApiLevel > 4;
    }

    public static boolean isSamsung() {
        // Nexus S models count as Samsung here, as well as any device whose manufacturer is
        // exactly samsung.
        return sSamsung || isGoogleNexusS();
    }

    private static boolean isGoogleNexusS() {
        // Lowercase substring test on the model name, so both "Nexus S" and "Nexus S 4G" match.
        return Build.MODEL.toLowerCase().contains("nexus s") || Build.MODEL.toLowerCase().contains("nexus s 4g");
    }

    public static boolean isGoogleNexusBranded() {
        // Adds models containing "nexus 4" or "nexus 5" to the Nexus S test; because it is a
        // substring match, any name that merely contains these words also passes.
        return isGoogleNexusS() || Build.MODEL.toLowerCase().contains("nexus 4") || Build.MODEL.toLowerCase().contains("nexus 5");
    }

    public static boolean isLgGxModel() {
        // True for any model name that starts with "lg-" in lowercase.
        return Build.MODEL.toLowerCase().startsWith("lg-");
    }

    public static int getApiLevel() {
        return sApiLevel;
    }

    public static String getAppVersion(){
        String versionAppStr = "";
        // Any exception thrown while reading the package info is logged, and the empty string set
        // above is returned.
        try {
            Context context = VippieApplication.getContext();
            versionAppStr = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {
            Log.e(e);
        }

        return versionAppStr;
    }

    /**
     * Returns the private data directory from the app's own package info; only
     * NameNotFoundException is caught, giving null, and other exceptions reach the caller.
     */
    public static String getAppDir() {
        try {
            Context context = VippieApplication.getContext();
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pkg.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e);
            return null;
        }
    }

    /**
     * Plain holder filled by getCpuInfo; a field whose text is missing from the file keeps its
     * default of 0, false or 0.0.
     */
    public static class CpuInfo {
        /** architecture */
        public int arch;
        /** if neon extension is available */
        public boolean neon;
        /** BogoMIPS value */
        public float mips;
    }

    /**
     * Set after the first getCpuInfo call even when reading failed, so later calls never read the
     * file again.
     */
    private static CpuInfo sCpuInfo = null;

    /**
     * Reads cpu architecture, neon support and BogoMIPS from /proc/cpuinfo; the result is cached.
     */
    public static CpuInfo getCpuInfo() {
        if (sCpuInfo != null) {
            return sCpuInfo;
        }
        CpuInfo cpuInfo = new CpuInfo();
        FileInputStream is = null;
        try{
            is = new FileInputStream("/proc/cpuinfo");
            // Only one read of at most 4096 bytes is parsed, so any text after what this read
            // returns is ignored; if the read returns -1, the String constructor throws and the
            // outer catch leaves all the defaults in place.
            byte[] buffer = new byte[4096];
            int readCount = is.read(buffer);
            String cpuinfo = new String(buffer, 0, readCount);
            int archIndex = cpuinfo.indexOf("ARMv");
            if (archIndex >= 0) {
                // Takes the single character after "ARMv" as the digit, so "ARMv7 Processor" gives
                // 7, and a two-digit version keeps only its first digit.
                cpuInfo.arch = cpuinfo.charAt(archIndex + 4) - '0';
            }
            // The flag is set by "neon" appearing anywhere in the text read.
            if (cpuinfo.indexOf("neon") >= 0) {
                cpuInfo.neon = true;
            }

            int mipsIndex = cpuinfo.indexOf("BogoMIPS");
            if (mipsIndex >= 0) {
                try {
                    // Takes the text from the first colon after "BogoMIPS" up to the next newline,
                    // so "BogoMIPS\t: 38.40\n" gives "38.40" and mips 38.4; with no newline after
                    // it, indexOf returns -1, substring throws and the catch below logs the whole
                    // text.
                    mipsIndex = cpuinfo.indexOf(":", mipsIndex);
                    if(mipsIndex >= 0){
                        String mips = cpuinfo.substring(mipsIndex + 1,cpuinfo.indexOf("\n",mipsIndex+1)).trim();
                        Log.v("MIPS: " + mips);
                        cpuInfo.mips = Float.parseFloat(mips);
                    }
                } catch (Exception e) {
                    Log.w("Error while parsing cpu mips: " + e);
                    // on exception - log for future analysis
                    Log.d("*** CPU INFO ***");
                    Log.d(cpuinfo);
                    Log.d("*** CPU INFO ***");
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            // The stream is closed on every path, so the file handle is released even when parsing
            // throws.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.e(e);
            }
        }

        sCpuInfo = cpuInfo;
        return cpuInfo;
    }

    /**
     * Same lookup as getAppVersion, but it uses the caller's context and handles only
     * NameNotFoundException, returning the empty string in that case.
     */
    public static String getCurrentVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        String version;
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Error retrieve package version: " + e);
            version = "";
        }
        return version;
    }

    public static String getPlatformVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    private static VersionManager instance = null;

    /**
     * Must run before getInstance returns anything; each call replaces the shared instance with a
     * new one.
     */
    public static void init(Context context) {
        instance = new VersionManager();
        instance.initializeVariable(context);
    }

    private void initializeVariable(Context context) {
        List<String> prefixesToTruncate = new ArrayList<String>();
        // Both tests check an empty literal, so TextUtils.isEmpty is true, nothing is added and
        // PREFIXES_TO_TRUNCATE ends up with length zero.
        if(!TextUtils.isEmpty("")) {
            prefixesToTruncate.add("");
        }
        if(!TextUtils.isEmpty("")) {
            prefixesToTruncate.add("");
        }
        // toArray with a zero-length array allocates a String[] sized to the list.
        PREFIXES_TO_TRUNCATE = prefixesToTruncate.toArray(new String[0]);
    }

    public static VersionManager getInstance() {
        // Returns null until init has been called.
        return instance;
    }

    public static boolean isBalanceSupported() {
        return BALANCE != BALANCE_NONE;
    }

    public static boolean isCheckRateSupported() {
        return CHECK_RATE != CHECK_RATE_NONE;
    }

    public static boolean isMessagesSupported() {
        // Unlike the checks around it, this one depends on no constant and is always true.
        return true;
    }

    public static boolean isCallbackSupported() {
        return CALLBACK != CALLBACK_NONE;
    }

}

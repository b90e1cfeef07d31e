package unique.packagename.version;

/**
 * CUSTOMISATION FILE
 * 
 * These constants can be updated by your application to provide customised branding.
 * 
 */
public class VParameters
{	

	/**
	 * ========================
	 * BRANDING-RELATED SETTINGS
	 * ========================
	 */

	/**
	 * The name of your reseller account (e.g. the name of your app)
	 */
	public static final String RESELLER_DIALER_NAME = "otelint";

	/**
	 * inbuilt config
	 */
	public static final boolean LOGIN_ONLY = true;
	

	/**
	 * help link
	 */
	public static final String HELP_LINK_FACEBOOK = "https://www.facebook.com/PhoneCo";
	/**
	 * Like every String and primitive constant in this class, this is a compile-time constant that
	 * Java copies into each class that reads it, so an edited value only takes effect once those
	 * classes are recompiled as well.
	 */
	public static final String HELP_LINK_TWITTER = "https://twitter.com/PhoneCoApp";
	public static final String HELP_LINK_FAQ = "http://www.phoneco.example/faq";
	public static final String PLAN_TERMS_URI = "http://www.phoneco.example/";
	/**
	 * Points at the same root page as PLAN_TERMS_URI, but the two are separate literals, so a new
	 * terms page has to be set in both if both should follow it.
	 */
	public static final String PLAN_INFO_TERMS_URI = "http://www.phoneco.example/";


	/**
	 * Support email
	 */
	public static final String SUPPORT_EMAIL="support@phoneco.example";

	/**
	 * Dialer website link
	 */
	public static final String DIALER_WEBISTE = "http://www.phoneco.example/";

	/**
	 * Dialer get Vippie link
	 */
	public static final String DIALER_GET_VIPPIE = "http://www.phoneco.example/";

	/**
	 * Web portal link
	 */
	public static final String WEB_PORTAL = "http://www.phoneco.example/";

	/**
	 * Link for resetting a forgotten password
	 */
	public static final String LOGIN_FORGOT_PASSWORD_LINK = "http://203.0.113.80/VUP/ResetPassword";


	/**
	 * disable free calls
	 */
	public static final boolean DISABLE_FREE_CALLS = true;

	/**
	 * disable free messages
	 */
	public static final boolean DISABLE_FREE_MSG = true;

	/**
	 * privacy link
	 */
	public static final String DIALER_PRIVACY = "https://www.phoneco.example/en/privacypolicy";

	/**
	 * eula link
	 */
	public static final String DIALER_EULA = "https://www.phoneco.example/en/privacypolicy";

	/**
	 * Prefix for on-net numbers
	 */
	public static final String PREFIX_ONNET = "";
	/**
	 * Prefix for off-net numbers
	 */
	public static final String PREFIX_OFFNET = "";

	/*
	 * Feedback message bell image showing setting
	 */
	public static final boolean SHOW_FEEDBACK_MSG = false;

	/**
	 * Feedback message bell image showing setting
	 */
	public static final int SHOW_FEEDBACK_MSG_ON_LAUNCH_NR =5;

	/**
	 * Feedback message bell image showing setting
	 */
	public static final int SHOW_FEEDBACK_MSG_ON_DAY = 2;
	
	/**
	 * ===========================================
	 * FEATURE-RELATED SETTINGS
	 * ===========================================
	 */

	/**
	 * Flag to determine if Vippie "plans" should be in use
	 */
	public static final boolean PLANS_ENABLED = false;

	/**
	 * Flag to determine if Vippie "bonus plans" should be in use
	 */
	public static final boolean BONUS_ENABLED = false;

	/**
	 * Flag to determine if Vippie direct credit card topups should be used
	 */
	public static final boolean WEB_PAYMENTS_ENABLED = true;

	/**
	 * Flag to determine if the local number mode should be used on the dialpad
	 */
	public static final boolean LOCAL_NUMBER_MODE_DIALPAD = false;

	/**
	 * Flag to determine if Admob ads should be shown
	 */
	public static final boolean ADMOB_ENABLED = false;

	/**
	 * Flag to determine if "Sync Favourites" should be available
	 */
	public static final boolean FAVORITES_ENABLED = true;

	/**
	 * Flag to determine if DIDs should be available
	 */
	public static final boolean DIDS_ENABLED = true;

	/**
	 * Flag to determine if "Tell Friends" should be available
	 */
	public static final boolean TELL_FRIENDS_ENABLED = true;

	/**
	 * Flag to determine if DIDs and Vippie transferring should be available
	 */
	public static final boolean TRANSFER_ENABLED = true;

	/**
	 * Flag to determine if mobile topup should be available
	 */
	public static final boolean MOBILE_TOP_UP_ENABLED = false;

	/**
	 * Groupchat setting
	 */
	public static final String GROUP_CHAT_ENABLED = "";

	/**
	 * Flag to determine if Google In-App-Payments should be available
	 */
	public static final boolean GOOGLE_IAP_ENABLED = false;

	/**
	 * Flag to determine if general info should be retrieved for showing intro screens.
	 */
	public static final boolean INTRO_ENABLED = false;

	/**
	 * Flag to determine if the web registration should be displayed in the Intro screen.
	 */
	public static final boolean WEB_INTRO = true;

	/**
	 * Flag to determine if Crashlytics should be in use
	 */
	public static final boolean CRASHLYTICS_ENABLED = true;

	/**
	 * Flag to determine if Google Analytics should be in use
	 */
	public static final boolean GOOGLE_ANALYTICS_ENABLED = true;

	/**
	 * ============================================
	 * SERVER-RELATED SETTINGS
	 * ============================================
	 */

	/**
	 * Registration type
	 */
	public static final int REGISTRATION_TYPE = 2;

    /**
	 * Provisioning provider and server
	 */
	public static final String PROVISIONING_PROVIDER = "p1";
	public static final String PROVISIONING_SERVER = "";

	/**
	 * Sip server port
	 */
	public static final int SIP_PORT = 5060;

	/**
	 * Custom topup and QR login URLs
	 */
	public static final String RECHARGE_URL = "https://www.account.phoneco.example/VUP/topup?l=login&ct=currency";
	/**
	 * REFER_URL, TRANSFER_URL and RECHARGE_URL above share one account host and path, each written
	 * out in full, so moving that host means editing every one of them, and ONLINE_SHOP_URL
	 * further down as well.
	 */
	public static final String REFER_URL = "https://www.account.phoneco.example/VUP";
	public static final String TRANSFER_URL = "https://www.account.phoneco.example/VUP/webapi.rpc";
    /**
     * Unlike the account links, the QR login endpoint sits on its own host and is not built from
     * any other constant here.
     */
    public static final String QR_LOGIN_SERVER = "https://uk.qrserver.example/api/Qr";
    /**
     * The three intro pages and the offer and rates links below all repeat the site root, and each
     * is an independent literal that can be pointed elsewhere on its own.
     */
    public static final String INTRO_PAGE1 = "http://www.phoneco.example/";
    public static final String INTRO_PAGE2 = "http://www.phoneco.example/";
    public static final String INTRO_PAGE3 = "http://www.phoneco.example/";
    public static final String INTRO_OFFER_LINK = "http://www.phoneco.example/";
    public static final String INTRO_RATES_LINK = "http://www.phoneco.example/";

	/**
	 * Custom credentials for Vippie server
	 */
	public static final String VIPPIE_AUTHORISATION = "YOUR_VIPPIE_USER:YOUR_VIPPIE_PASSWORD";
	/**
	 * Goes with VIPPIE_AUTHORISATION above under the same heading, which keeps the user and
	 * password in one string joined by a colon, user first.
	 */
	public static final String VIPPIE_WEB_SERVER = "https://phoneco.hostserver.example";

	/**
	 * For checking if a number is Vippie
	 */
	public static final boolean CHECK_NUMBER_FOR_VIPPIE = false;

    public static final String ONLINE_SHOP_URL = "https://www.account.phoneco.example/onlineshop";

    /*
     * URL to load up call-through state from
     */
    public static final String CALL_THROUGH_ACCESS_NUMS_URL = "http://account.chatco.example/access_ani.xml";
    /*
     * Enable or Disable call-through functionality
     */
    public static final boolean CALL_THROUGH_ENABLE = false;

    public static final String ACCOUNT_BONUS_GET_MORE = "http://www.phoneco.example/";

    /**
	 * Is the topup link used for creating user and logging in as well?
	 */
	public static final boolean IS_CUSTOM_TOPUP_LOGIN = false;

	/**
	 * TURN server port
	 */
	public static final int TURN_PORT = 3478;

	/**
	 * Facebook settings
	 */
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String FACEBOOK_LINK_TO_APP ="http://www.phoneco.example/";
	public static final String FACEBOOK_LINK_TO_ICON = "";

	/**
	 * The google account for the push service
	 */
	public static final String PUSH_C2DM_GOOGLE_ACCOUNT = "YOUR_PUSH_SENDER_ID";

}

/*
 * Holds string constants in two families: INTENT_* values serve as intent action identifiers, and
 * EXTRA_* values serve as keys for the extras carried by those intents. A sender and a receiver
 * match only when they use the same constant, so changing a value breaks every party still using
 * the old one.
 */
package unique.packagename.service;

public class SipServiceCallbacks {
	/**
	 * The action values share one prefix, so each must differ from the others in its final
	 * segment.
	 */
	public static final String INTENT_SERVICE_ALREADY_INITED = "ne.jp.otech.sip.SERVICE_ALREADY_INITED";
	public static final String INTENT_SERVICE_INITED = "ne.jp.otech.sip.SERVICE_INITED";

	public static final String INTENT_CALLSTATE_CHANGED = "ne.jp.otech.sip.CALLSTATE_CHANGED";
	public static final String INTENT_REGSTATE_CHANGED  = "ne.jp.otech.sip.REGSTATE_CHANGED";
    public static final String INTENT_VIDEO_MEDIA_STATE_CHANGED = "ne.jp.otech.sip.VIDEOMODE_CHANGED";
    public static final String INTENT_AUDIO_MEDIA_STATE_CHANGED = "ne.jp.otech.sip.MEDIASTATE_CHANGED";
	public static final String INTENT_MWI = "ne.jp.otech.sip.MWI";

	public static final String INTENT_SIP_INFO_MSG = "ne.jp.otech.sip.SIP_INFO_MSG";
	public static final String INTENT_SIP_ACCOUNTS_MSG = "ne.jp.otech.sip.SIP_ACOUNTS_MSG";
    public static final String INTENT_REMOTE_VIDEO_OFFER = "ne.jp.otech.sip.INTENT_REMOTE_VIDEO_OFFER";
    /**
     * The extra keys are plain names without the action prefix, and several intents can reuse the
     * same key.
     */
    public static final String EXTRA_IS_VIDEO_CALL_REQUESTED = "EXTRA_IS_VIDEO_CALL_REQUESTED";

	/**
	 * Both readers and writers of extras look them up by these exact strings, so renaming one
	 * silently yields missing values.
	 */
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String EXTRA_CALLSTATE = "EXTRA_CALLSTATE";
	public static final String EXTRA_REGSTATE = "EXTRA_REGSTATE";
	public static final String EXTRA_REGSTATE_INFO = "EXTRA_REGSTATE_INFO";
    public static final String EXTRA_AUDIO_MEDIA_STATE = "EXTRA_AUDIO_MEDIA_STATE";
    public static final String EXTRA_SIP_INFO_BODY = "EXTRA_SIP_INFO_BODY";

	public static final String EXTRA_CONTENT = "EXTRA_CONTENT";
	public static final String EXTRA_CONTENT_TYPE = "EXTRA_CONTENT_TYPE";

	/**
	 * The presence action is grouped with its own extra keys, which follow it until the next
	 * action.
	 */
	public static final String INTENT_SIP_PRESENCE = "ne.jp.otech.sip.SIP_PRESENCE";
	public static final String EXTRA_URI = "EXTRA_URI";
	public static final String EXTRA_STATUS = "EXTRA_STATUS";
	public static final String EXTRA_STATUS_INFO = "EXTRA_STATUS_INFO";

	public static final String INTENT_SIP_PRESENCE_SUBSCRIPTION_REQUEST = "ne.jp.otech.sip.SIP_PRESENCE_SUBSCRIPTION_REQUEST";
	public static final String EXTRA_URI_STRING = "EXTRA_URI_STRING";
	public static final String EXTRA_MESSAGE_BODY = "EXTRA_MESSAGE_BODY";

	/**
	 * No extra key is declared next to this action.
	 */
	public static final String INTENT_SIP_PRESENCE_NOTIFY = "ne.jp.otech.sip.SIP_PRESENCE_NOTIFY";

}

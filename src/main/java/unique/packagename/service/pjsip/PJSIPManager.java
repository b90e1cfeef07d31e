/*
 * Wraps the native PJSIPWrapper SIP stack behind static methods, with one order of calls that the
 * other code depends on. init reads the app settings and pushes outbound proxy, STUN, ICE, TURN,
 * user agent and media security to the stack, attaches the listener and starts the stack.
 * createOrModifyAccount builds the account and stores its id in sAccountId, which the call,
 * message and presence methods then pass back to the wrapper. Outgoing messages are kept in a map
 * keyed by confirmation id until the listener's onPagerStatus removes them and dispatches the
 * result. The nested listener turns stack callbacks into broadcasts restricted to this app's
 * package, launches the call screen for incoming calls and parses incoming pager bodies into
 * stored events.
 */
package unique.packagename.service.pjsip;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.voipswitch.contacts.Contact;
import com.voipswitch.pjsipwrapper.PJSIPWrapper;
import com.voipswitch.settings.Settings;
import com.voipswitch.sip.SipFormattedUri;
import com.voipswitch.sip.SipUri;
import com.voipswitch.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.service.EventsServiceForTextMessage;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.notification.NotificationService;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.VersionManager;

/**
 * Holds all state in static fields, and its private constructor prevents instances, so there is
 * one SIP stack and at most one tracked account per process.
 */
public class PJSIPManager {

	/**
	 * Monitor around the PJSIPWrapper calls made inside synchronized blocks; it is held only for
	 * the wrapper call itself, not across the isInited checks that come before it.
	 */
	private static final Object lock = new Object();

	/**
	 * Set to true only after both PJSIPWrapper.init and PJSIPWrapper.main return 0, and set back
	 * to false at the start of release; most public methods log and return early while it is
	 * false.
	 */
	private static boolean isInited;

	/**
	 * Last registration state reported by onRregState; createOrModifyAccount resets it to -1 so
	 * that an old state is not reported for a new account.
	 */
	private static int sRegistrationStatus;

	/**
	 * Outgoing messages awaiting a delivery report, keyed by confirmation id; sendMessage adds an
	 * entry only when sendSMS returns 0, onPagerStatus removes it, and release clears whatever is
	 * left.
	 */
	private static final Map<String/*confId*/, EventData> sEventPendingTransactionMap = Collections.synchronizedMap(new HashMap<String, EventData>());

	/**
	 * -1 means no account; it is replaced by the wrapper's return value in createOrModifyAccount
	 * and set back to -1 when removeAccount succeeds.
	 */
	private static int sAccountId = -1;

	/**
	 * Identity cached by createOrModifyAccount; getMyURI rebuilds the local From URI from these
	 * fields, and sPort is written into every outgoing target URI.
	 */
	private static String sDisplayName;
	private static String sAuthUserName;
	private static String sUserName;
	private static String sServer;
	private static int sPort;
	/**
	 * Copied from settings in init; addTransportTag maps 1 to TCP, 2 to TLS and any other value to
	 * no tag.
	 */
	private static int sTransport;

	/**
	 * Used to send broadcasts, start activities and services, and resolve the ZRTP config file;
	 * set by setContext or init.
	 */
	protected static Context sContext;

	private PJSIPManager() {
	}

	/**
	 * Only sendInfo and sendMessage use this check instead of isInited, so they depend on an
	 * account id and not on the stack being started.
	 */
	public static boolean isCreatedAccount() {
		return sAccountId >= 0;
	}

	public static void setContext(Context context) {
		sContext = context;
	}

	/**
	 * Passes the wrapper's result straight through, without checking or changing isInited.
	 */
	public static int create() {
		return PJSIPWrapper.create();
	}

	/**
	 * Sets sContext first because setTransportStreamEncription needs it to locate the ZRTP file.
	 * The listener and the configuration are applied before PJSIPWrapper.init, and main runs only
	 * after init returns 0. A nonzero return from either call throws and leaves isInited false.
	 * srvRecordsDomain is always null here, and push registration happens before the stack starts.
	 */
	public static void init(Context context) throws PJSIPException {
		sContext = context;
		AndroidSettings settings = VippieApplication.getSettings();
		int transport = settings.getTransport();
		Log.v("SipService: Transport mode: "
				+ Settings.Transport.getText(transport));
		sTransport = transport;
		boolean isPresencePubEnabled = settings.isSipPresencePublishEnabled();
		boolean isPushNotificationEnabled = settings
				.isPushNotificationEnabled();
		if (isPushNotificationEnabled) {
			VippieApplication.registerPushNotificationService();
		}
		String srvRecordsDomain = null;
		Log.d("PJSIPManager.init: " + "transport="
				+ Settings.Transport.getText(transport) + " ,srvRecordsDomain=" + srvRecordsDomain);
		synchronized (lock) {
			PJSIPWrapper.setListener(new PJSIPListenerImpl());
			initPjSipConfig(settings);
			int ret = PJSIPWrapper.init(context, transport,
                    srvRecordsDomain, isPresencePubEnabled,
                    isPushNotificationEnabled, true);
			if (ret != 0) {
				throw new PJSIPException("PJSIPWrapper.init: " + ret);
			}
			ret = PJSIPWrapper.main();
			if (ret != 0) {
				throw new PJSIPException("PJSIPWrapper.main(): " + ret);
			}
			isInited = true;
		}
	}

	/**
	 * Each setter reads its own settings and hands them to the wrapper; init calls this before
	 * PJSIPWrapper.init, so the values are in place when the stack starts.
	 */
	private static void initPjSipConfig(AndroidSettings settings) {
		setNatTraversal(settings);
		setUserAgent();
		setTransportStreamEncription(settings);
	}

	/**
	 * Also called by reloadNatTraversal to push changed NAT settings to a running stack without
	 * restarting it.
	 */
	private static void setNatTraversal(AndroidSettings settings) {
		setOutboundProxy(settings);
		setStunServer(settings);
		setIceEnabled(settings);
		setTurnServer(settings);
	}

	/**
	 * A host without the "sip:" prefix gets the prefix plus the transport tag; for example, host h
	 * with transport 1 becomes "sip:h;lr;transport=tcp". A value already starting with "sip:" is
	 * passed through with no tag added. A null or empty setting sends null.
	 */
	private static void setOutboundProxy(AndroidSettings settings) {
		String outboundProxyHost = settings.getOutboundProxy();
		String outboundProxy = null;
		if (!isNullOrEmpty(outboundProxyHost)) {
			if (!outboundProxyHost.startsWith("sip:")) {
				outboundProxy = "sip:" + outboundProxyHost + addTransportTag();
			} else {
				outboundProxy = outboundProxyHost;
			}
		}
		Log.d("PJSipManager.setOutboundProxy=" + outboundProxy);
		synchronized (lock) {
			PJSIPWrapper.setOutboundProxy(outboundProxy);
		}
	}

	/**
	 * Mode 1 reuses the SIP server as the STUN server, mode 2 keeps the configured STUN server,
	 * and any other mode disables STUN; an empty result is turned into null before it is sent.
	 */
	private static void setStunServer(AndroidSettings settings) {
        int stunMode = settings.getStunMode();
		String stunServer = settings.getStunServer();
		switch (stunMode) {
		case 1:
			stunServer = settings.getSipServer();
			break;
		case 2:
			break;
		default:
			stunServer = null;
			break;
		}
		if (isNullOrEmpty(stunServer)) {
			stunServer = null;
		}
		Log.d("PJSipManager.setStunServer=" + stunServer);
		synchronized (lock) {
			PJSIPWrapper.setStunServer(stunServer);
		}
	}

    /**
     * Forwards the ICE flag as it is stored in the settings.
     */
    private static void setIceEnabled(AndroidSettings settings) {
    	boolean iceEnabled = settings.isIceEnabled();
  		Log.d("PJSipManager.setIceEnabled=" + iceEnabled);
  		synchronized (lock) {
			PJSIPWrapper.setIceEnabled(iceEnabled);
  		}
    }

    /**
     * When TURN is disabled nothing is sent to the wrapper. The password is passed on to the
     * wrapper but left out of the log line.
     */
    private static void setTurnServer(AndroidSettings settings) {
        boolean turnEnabled = settings.isTurnEnabled();
        if (turnEnabled) {
            String turnServer = settings.getTurnServer();
            String realm = settings.getTurnRealm();
            String username = settings.getTurnUsername();
            String password = settings.getTurnPassword();
            Log.d(String.format("PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s",
                    turnEnabled, turnServer, realm, username));
            synchronized (lock) {
                PJSIPWrapper.setTurnServer(turnEnabled, turnServer, realm, username, password);
            }
        }
    }

    /**
     * secureSignalMode is fixed at 1. Only transport 3 passes a file path; every other transport
     * passes an empty path.
     */
    private static void setTransportStreamEncription(AndroidSettings settings) {
		int transport = settings.getSecurityTransport();
    	int secureSignalMode = 1;

    	Log.d(String
				.format("PJSIPManager.security transport stream encription: %s, secureSignalMode: %d",
						Settings.TransportStream.getText(transport),
						secureSignalMode));

		String srtpPath = "";
		// 3 - ZRTP, which needs its configuration file
		if (transport == 3) {
			// Depends on sContext being set; init assigns it before initPjSipConfig runs.
			srtpPath = settings.getZrtpConfigFile(sContext).getAbsolutePath();
		}

		synchronized (lock) {
			PJSIPWrapper.setTransportSecurity(transport, secureSignalMode,
					srtpPath);
		}
	}

	private static void setUserAgent() {
		PJSIPWrapper.setUserAgent(getUserAgent());
	}

	/**
	 * Builds "Sample Telecom/<app version> (Android <release>)" and appends the device model with
	 * no separator between them. The string is logged on every call.
	 */
	public static String getUserAgent() {
		String userAgent = "Sample Telecom/"
				+ VersionManager.getAppVersion() + " (Android "
				+ Build.VERSION.RELEASE + ")"
				+ Build.MODEL;
		Log.d("PJSIPManager.init: userAgent=" + userAgent);
		return userAgent;
	}

	/**
	 * Calling it more than once does nothing, because the isInited flag is checked and then
	 * cleared before any teardown. Pending messages are dropped without dispatching a
	 * confirmation. Accounts are removed before the stack is released. The listener is detached
	 * even when the release fails, and only then is the exception thrown.
	 */
	public static void release() throws PJSIPException {
        if (!isInited) {
            Log.v("PJSIPManager release ignored - already released");
            return;
        }
        isInited = false;
        if (!sEventPendingTransactionMap.isEmpty()) {
            Log.w("PJSIPManager there are " + sEventPendingTransactionMap.size()
                    + " pending transactions. It can cause memory leaks. Track it carefully!");
        }
        sEventPendingTransactionMap.clear();
        // Removes every account id the wrapper reports; on success each removal resets sAccountId
        // to -1.
        removeAccounts();
        synchronized (lock) {
            int ret = PJSIPWrapper.release();
            PJSIPWrapper.setListener(null);
            if (ret != 0) {
                throw new PJSIPException("PJSIPWrapper.release(): " + ret);
            }
        }
	}

	/**
	 * Passes the current sAccountId to the wrapper even when it is -1; the returned status is only
	 * logged.
	 */
	public static void register() {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring register");
			return;
		}

		Log.d("PJSIPManager register accound id:" + sAccountId);
		synchronized (lock) {
			int status = PJSIPWrapper.registerAccount(sAccountId);
			Log.e("PJSIPManager register: status = " + status);
		}

	}

    /**
     * Reads the account fields from settings and always passes unregister=false. If the wrapper
     * returns a negative id, that id stays in sAccountId and the method then throws.
     */
    public static void createOrModifyAccount() throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring register");
            return;
        }
        final Settings settings = VippieApplication.getSettings();
        VippieApplication.releaseSettings();
        final String username = settings.getUserName();
        final String password = settings.getPassword();
        final String server = settings.getSipServer();
        final int port = settings.getSipPort();
        final String authUsername = settings.getAuthUserName();
        final String displayName = settings.getDisplayName();
        final boolean shouldAllowContactRewrite = settings.getAllowContactRewrite();

        createOrModifyAccount(username, password, server, port, authUsername, displayName, shouldAllowContactRewrite, false);
        Log.d("PJSIPManager createOrModifyAccount: " + "id=" + sAccountId);
        if (sAccountId < 0) {
            throw new PJSIPException("PJSIPWrapper.register(): accountId=" + sAccountId);
        }
    }

	/**
	 * Passes the current account id; onPagerStatus also calls this when a message report comes
	 * back with status 408.
	 */
	public static void networkChanged() {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring networkChanged");
			return;
		}

		synchronized (lock) {
			PJSIPWrapper.networkChanged(sAccountId);
		}
	}

	/**
	 * Passes the current account id to the wrapper and ignores the result.
	 */
	public static void unregister() {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring unregister");
			return;
		}

		synchronized (lock) {
            PJSIPWrapper.unregisterAccount2(sAccountId);
        }
    }

    /**
     * Logs any failure from release instead of throwing it.
     */
    private static void releaseSafely() {
        try {
            release();
        } catch (Exception e) {
            Log.w("PJSIPManager error in release: " + e);
        }
    }

    /**
     * Returns -1 when the stack is not started, but throws when there is no account. The caller's
     * uri is changed in place: its port is set to sPort and its params to the transport tag. A
     * negative call id from the wrapper throws.
     */
    public static int makeCall(SipUri uri, boolean isVideo, boolean isResumed) throws PJSIPException {

		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call");
			return -1;
		}

		if (sAccountId < 0) {
			throw new PJSIPException(
					"PJSIPWrapper.makeCall: Account not registered");
		}

        uri.setPort(sPort);
        uri.setParams(addTransportTag());
		Log.d(String.format("PJSIPManager make call - uri: %s", uri));

		synchronized (lock) {
			int callId = PJSIPWrapper.makeCall(sAccountId,
					uri.getFullUriWithPrefix(), isVideo, isResumed);
			if (callId < 0) {
				throw new PJSIPException("PJSIPWrapper.makeCall: " + "callId=" + callId);
			}
			return callId;
		}
	}

	/**
	 * Unlike makeCall, it leaves the uri's port unchanged, sends getFullUriString instead of the
	 * prefixed form, and passes replaceHeader through to the wrapper.
	 */
	public static int makeCallToParking(SipUri uri, boolean isVideo, String replaceHeader ) throws PJSIPException {

		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call");
			return -1;
		}

		if (sAccountId < 0) {
			throw new PJSIPException(
					"PJSIPWrapper.makeCall: Account not registered");
		}
		uri.setParams(addTransportTag());
		Log.d(String.format("PJSIPManager make call - uri: %s replaceHeader:%s", uri, replaceHeader));

		synchronized (lock) {
			int callId = PJSIPWrapper.makeCallToParking(sAccountId,
					uri.getFullUriString(), isVideo, replaceHeader);
			if (callId < 0) {
				throw new PJSIPException("PJSIPWrapper.makeCall: " + "callId="
						+ callId);
			}
			return callId;
		}
	}

	/**
	 * Negative ids are logged and skipped; a nonzero hangup status throws.
	 */
	public static void releaseCall(int callId) throws PJSIPException {

		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring release call");
			return;
		}

		synchronized (lock) {
			if (callId >= 0) {
				int status = PJSIPWrapper.hangupCall(callId);
				if (status != 0) {
					throw new PJSIPException("PJSIPWrapper.makeCall: "
							+ "status=" + status);
				}
			} else {
				Log.w("PJSIPManager releasing call with id < 0 ignored");
			}
		}
	}

	/**
	 * Returns -10 when answerCall succeeds and -11 otherwise, including when the stack is not
	 * started or the id is negative. Accepts with SIP code 200.
	 */
	public static int acceptCall(int callId, boolean isCallVideo) {

		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring accept call");
			return -11;
		}

		if (callId >= 0) {
			return answerCall(callId, 200, isCallVideo);
		} else {
			Log.w("PJSIPManager answering call with id < 0 ignored");
			return -11;
		}
	}

	/**
	 * Answers with SIP 486 (Busy Here) and no video; the result of answerCall is discarded.
	 */
	public static void rejectCall(int callId) {

		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring reject call");
			return;
		}
        if (callId >= 0) {
            answerCall(callId, 486, false);
        } else {
            Log.w("PJSIPManager rejecting call with id < 0 ignored");
        }
    }

	/**
	 * Returns -10 on success, -11 when the wrapper reports a nonzero status, and 0 when the stack
	 * is not started. These codes are only meaningful to acceptCall.
	 */
	private static int answerCall(int callId, int code, boolean isVideoCall) {

		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring answer call");
			return 0;
		}

		synchronized (lock) {
			int status = PJSIPWrapper.answerCall(callId, code, isVideoCall);
			if (status != 0) {
				android.util.Log.e("PJSIPWrapper", "PJSIPWrapper.answerCall: " + "status="
						+ status);
				return -11;
			}

			return -10;
		}

	}

	/**
	 * Queries the wrapper twice, once for the log line and once for the return value, without
	 * taking the lock; returns "" when the stack is not started.
	 */
	public static String getCallInfo(int callId) {

		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring answer call");
			return "";
		}

		Log.v("INFO: " + PJSIPWrapper.getCallInfo(callId));

		return PJSIPWrapper.getCallInfo(callId);
	}

	/**
	 * Calls the wrapper without taking the lock; a nonzero status throws.
	 */
	public static void dialDTMF(int callId, String digits, int duration) throws PJSIPException {

		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring dial DTMF");
			return;
		}

		int status = PJSIPWrapper.dialDTMF(callId, digits, duration);
		if (status != 0) {
			throw new PJSIPException("PJSIPWrapper.dialDTMF: " + "status="
					+ status);
		}
	}

	/**
	 * isHold chooses between putting the call on hold and resuming it; a nonzero status throws.
	 */
	public static void setCallHold(int callId, boolean isHold) throws PJSIPException {

		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call hold");
			return;
		}		
		synchronized (lock) {
			int status = PJSIPWrapper.setCallHold(callId, isHold);
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.setCallHold: "
						+ "status=" + status);
			}
		}		
	}

	/**
	 * Returns 1 only when the wrapper returns 0; it returns 0 on failure or when the stack is not
	 * started, so the caller gets a yes/no answer and not the wrapper code.
	 */
	public static int setCallReinvite(int callId) {
		int requestStatus = 0;
		
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call set video");
			return requestStatus;
		}		
		synchronized (lock) {
			int status = PJSIPWrapper.setCallReInvite(callId);
			if (status != 0) {
				android.util.Log.e("PJSIPWrapper", "PJSIPWrapper.setCallReinvite: " + "status="
						+ status);
			} else {
				requestStatus = 1;
			}
		}		
		
		return requestStatus;
	}
	/**
	 * Result of the wrapper call is ignored.
	 */
	public static void addToConference(int callId) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring add to conference");
			return;
		}
		synchronized (lock) {
			PJSIPWrapper.addToConference(callId);
		}
	}

	/**
	 * Result of the wrapper call is ignored.
	 */
	public static void removeFromConference(int callId) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring remove from conference");
			return;
		}
		synchronized (lock) {
			PJSIPWrapper.removeFromConference(callId);
		}
	}

	/**
	 * Sets only the transport params on the uri, not the port, before sending the prefixed form; a
	 * nonzero status throws.
	 */
	public static void transferCall(int callId, SipUri uri) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring transfer call");
			return;
		}
		uri.setParams(addTransportTag());

		synchronized (lock) {
			int status = PJSIPWrapper.transferCall(callId,
					uri.getFullUriWithPrefix());
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.transferCall: "
						+ "status=" + status);
			}
		}
	}

	/**
	 * Passes both call ids to the wrapper; a nonzero status throws.
	 */
	public static void transferCalls(int fromCallId, int toCallId) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring transfers calls");
			return;
		}
		synchronized (lock) {
			int status = PJSIPWrapper.transferCalls(fromCallId, toCallId);
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.transferCalls: "
						+ "status=" + status);
			}
		}
	}

	/**
	 * The From URI is rebuilt from the cached account identity. A one-character body gets a space
	 * appended, so "1" is sent as "1 ", while the log reports the original length. The target
	 * uri's port and params are changed in place.
	 */
	public static void sendInfo(String body, SipUri uri, String mimeType, String callId)
			throws PJSIPException {
		if (!isCreatedAccount()) {
			Log.w("PJSIPManager not inited - send info");
			return;
		}
		SipUri myUri = getMyURI();
		String from = myUri.getFullUriString();
		String msg = body;
		if (msg.length() == 1) {
			msg += " ";
		}
        uri.setPort(sPort);
        uri.setParams(addTransportTag());
		Log.d(String
				.format("PJSIPManager - send info - uri: %s "
						+ "from: %s callId: %smessage: %d char(s)", uri,
						from, callId, body.length()));

		synchronized (lock) {
			int status = PJSIPWrapper.sendInfo(sAccountId, msg,
					uri.getFullUriWithPrefix(), from, mimeType, callId);

			Log.d(String.format(
					"PJSIPWrapper send info - status: %d uri: %s", status,
					uri));

			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.sendInfo: " + "status="
						+ status);
			}
		}
	}

    /**
     * Returns -1 when there is no account, 0 without sending when the confirmation id is already
     * pending, and otherwise the sendSMS status. A caller cannot tell the duplicate case apart
     * from a successful send.
     */
    public static int sendMessage(EventData eventData) {
		if (!isCreatedAccount()) {
			Log.w("PJSIPManager not inited - send message");
            return -1;
		}

        if (sEventPendingTransactionMap.containsKey(eventData.getConfId())) {
            Log.d("PJSIPManager - message already in pending transactions."
                    + " Send canceled for confId:" + eventData.getConfId());
            return 0;
        }

        String body = eventData.getSipFormatedBody();
        SipUri myUri = getMyURI();
        String from = myUri.getFullUriString();
        String msg = body;
        if (msg.length() == 1) {
            msg += " ";
        }
        SipUri uri = eventData.getRemoteSipUri();
        uri.setPort(sPort);
        uri.setParams(addTransportTag());
        Log.d(String.format("PJSIPManager - send message - uri: %s " + "from: %s uri1: %s message: %d char(s) confirmationId: %s", uri, from, uri, body != null ? body.length() : -1, eventData.getConfId()));

		synchronized (lock) {
            int status = PJSIPWrapper.sendSMS(sAccountId, msg, uri
					.getFullUriWithPrefix(), from, "text/plain", null, eventData.getConfId());

			Log.d(String.format("PJSIPWrapper sendSMS - status: %d uri: %s",
					status, uri));

            // Only accepted sends are tracked, so a failed send can be retried with the same
            // confirmation id.
            if (status == 0) {
                sEventPendingTransactionMap.put(eventData.getConfId(), eventData);
			}
            return status;
		}
	}

	/**
	 * Calls the wrapper without taking the lock, and nothing is stored, so the priority has to be
	 * set again after the next init.
	 */
	public static void setCodecPriority(String codecName, int frameRate,
			int priority) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring set codec priority");
			return;
		}
		PJSIPWrapper.setCodecPriority(codecName, frameRate, priority);
	}

	/**
	 * Returns -1 when the stack is not started; otherwise it returns the wrapper's result for the
	 * current account.
	 */
	public static int publishMyPresence(int presence, String customStatus) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring publishMyPresence");
			return -1;
		}
		synchronized (lock) {
			return PJSIPWrapper.publishMyPresence(sAccountId, presence,
					customStatus);
		}
	}

	/**
	 * Changes the caller's uri in place, with port and transport params, and sends it without the
	 * prefix; unlike the other presence calls, it passes no account id.
	 */
	public static int subscribeForPresence(SipUri uri, boolean on) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring subscribeForPresence");
			return -1;
		}
        uri.setPort(sPort);
        uri.setParams(addTransportTag());
		Log.w(String.format("PJSIPManager subscribe to presence:%s subscribe:%b", uri, on));

		synchronized (lock) {
			int status = PJSIPWrapper.subscribeForPresence(
					uri.getFullUriString(), on);
			return status;
		}
	}

	/**
	 * Returns -1 when the stack is not started; otherwise it returns the wrapper's result. The uri
	 * string is passed as given, with no transport tag added.
	 */
	public static int sendPresenceSubscribeRequestResponse(String uri,
			boolean accept) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring sendPresenceSubscribeRequestResponse");
			return -1;
		}
		synchronized (lock) {
			return PJSIPWrapper.sendPresenceSubscribeRequestResponse(
					sAccountId, uri, accept);
		}
	}

    /**
     * Empty display or auth names become null. The auth name falls back to the user name, and the
     * realm is "*". regUri and the ";hide" contact are built before the display name is set, so
     * only from carries it. The old sAccountId is passed in and replaced by the returned id.
     */
    private static void createOrModifyAccount(
            String userName,
            String password,
            String server,
            int port,
            String authUserName,
            String displayName,
            boolean allowContactRewrite,
            boolean unregister) {

		sServer = server;
		sUserName = userName;
		sDisplayName = displayName;
		sAuthUserName = authUserName;
		sPort = port;

		if (isNullOrEmpty(sDisplayName)) {
			sDisplayName = null;
		}

		if (isNullOrEmpty(sAuthUserName)) {
			sAuthUserName = null;
		}

		SipUri regUrl = new SipUri(sUserName, sServer, sPort, "",
				addTransportTag());
		String regUri = regUrl.getFullUriString();
		String contact = regUrl.getFullUriString() + ";hide";

		regUrl.setDisplayName(sDisplayName);
		String from = regUrl.getFullUriString();
		// Reset so that getRegistrationStatus reports -1 until the new account's first onRregState
		// callback arrives.
		sRegistrationStatus = -1;
        String instance = prepareSipInstanceFromDeviceId();
		Log.d(String.format(
				"SIP createOrModifyAccount: from=%s reguri=%s instance=%s",
				from, regUri, instance));

		synchronized (lock) {
			int accId = PJSIPWrapper.createOrModifyAccount(
					from,
					regUri,
					"*",
					sAuthUserName != null ? sAuthUserName : sUserName,
					password, contact, true, allowContactRewrite, unregister,
					instance, sAccountId);
			sAccountId = accId;
		}
	}

    /**
     * Prepare SIP Instance from device Id customized to our needs
     */
    private static String prepareSipInstanceFromDeviceId() {
        // Wraps the formatted device id as "<urn:uuid:...>" and passes it to the wrapper as the
        // account instance value.
        return String.format("<urn:uuid:%s>",
                DeviceId.getDeviceIdSipInstanceLikeFormat());
    }

    /**
     * Negative ids are ignored. Any successful removal resets sAccountId to -1, even when the
     * removed id is not the tracked one.
     */
    private static void removeAccount(int accountId) {
        if (accountId < 0) {
            return;
        }
        int ret = PJSIPWrapper.removeAccount(accountId);
        if (ret == 0) {
            sAccountId = -1;
            Log.d("PJSIPManager: account removed: id=" + accountId);
        } else {
            Log.d("PJSIPManager: cannot remove account: id=" + accountId);
        }
    }

    /**
     * Calls the wrapper without taking the lock and walks the id array it returns.
     */
    private static void removeAccounts() {
        int[] accountIds = PJSIPWrapper.getAccounts();

        for (int accId : accountIds) {
            removeAccount(accId);
        }
    }

    /**
     * Before any account exists, the cached fields are null or 0, so the URI is built from those
     * values.
     */
    private static SipUri getMyURI() {
        return new SipUri(sUserName, sServer, sPort, sDisplayName,
                addTransportTag());
    }

    /**
     * Only null and "" count as empty; a string of spaces does not.
     */
    private static boolean isNullOrEmpty(final String inputString) {
        return inputString == null || inputString.equals("");
    }


	public static int getAccountID() {
		return sAccountId;
	}

	/**
	 * Returns 0 when there is no account; after an account is created it returns -1 until
	 * onRregState reports a state.
	 */
	public static int getRegistrationStatus() {
		if (sAccountId < 0) {
			return 0;
		}
		return sRegistrationStatus;
	}

    /**
     * Uses InetAddress.getByName, which may block on a DNS lookup. A literal IP resolves to
     * itself, and UnknownHostException is rethrown as PJSIPException.
     */
    public static String resolveDomain(String domainAddress) throws PJSIPException {
        String ip = null;
        try {
            InetAddress inetAddress = InetAddress.getByName(domainAddress);
            ip = inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            throw new PJSIPException("Cannot resolve domain address.");
        }
        return ip;
	}

	/**
	 * Restricts delivery to this app's package; the intent is dropped without notice when sContext
	 * is null.
	 */
	private static final void broadcastIntent(Intent intent) {
		if (sContext != null) {
			intent.setPackage(sContext.getPackageName());
			sContext.sendBroadcast(intent);
		}
	}

    /**
     * Every non-empty tag also carries ";lr"; for example, sTransport 2 gives ";lr;transport=tls",
     * and 0 gives "".
     */
    private static String addTransportTag() {
        switch (sTransport) {
            case 1:
                return ";lr;transport=tcp";
            case 2:
                return ";lr;transport=tls";
        }
        return "";
    }

	/* RLMI methods */

	public static int rlmiSubscribeToList(String uri) {
		// Appends the transport tag directly to the given string and calls the wrapper without
		// taking the lock; -1 means the stack is not started.
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring rlmiSubscribeToList");
			return -1;
		}

		String uriWithTransportTag = uri + addTransportTag();
		Log.w(String.format("PJSIPManager rlmi subscribe to presence list:%s",
				uriWithTransportTag));
		return PJSIPWrapper.rlmiSubscribeToList(sAccountId, uriWithTransportTag);
	}
	
	/**
	 * Exposes the flag that init sets and release clears.
	 */
	public static boolean isInited () {
		return isInited;
	}	

	/**
	 * Unlike rlmiSubscribeToList, it passes the uri without adding a transport tag.
	 */
	public static int rlmiUnsubscribeFromList(String uri) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring rlmiUnsubscribeFromList");
			return -1;
		}
		return PJSIPWrapper.rlmiUnsubscribeFromList(sAccountId, uri);
	}

    /**
     * Re-reads the settings and pushes proxy, STUN, ICE and TURN to the running stack; the user
     * agent and media security are left as they are.
     */
    public static void reloadNatTraversal() {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring reloadNatTraversal");
            return;
        }
        setNatTraversal(VippieApplication.getSettings());
    }

    /**
     * Receives callbacks from the native stack. Most callbacks become package-restricted
     * broadcasts; incoming calls start an activity, and pager messages feed the command and event
     * pipeline.
     */
    final static class PJSIPListenerImpl implements PJSIPWrapper.PJSIPListener {
		private PJSIPListenerImpl() {
		}

		/**
		 * Stores regState for getRegistrationStatus before broadcasting it together with the
		 * reason text.
		 */
		@Override
		public final void onRregState(int accountId, int regState, String reason) {
			sRegistrationStatus = regState;

			Intent intent = new Intent("ne.jp.otech.sip.REGSTATE_CHANGED");
			intent.putExtra("EXTRA_REGSTATE", regState);
			intent.putExtra("EXTRA_REGSTATE_INFO", reason);

			broadcastIntent(intent);
		}

        /**
         * A user part that starts with the group-chat prefix opens the group call screen; any
         * other user part opens CallActivity. The call type extra is always 0. The contact extra
         * is added only when a stored contact matches the caller's URI.
         */
        @Override
        public final void onIncomingCall(int callId, String remoteContact,
                boolean hasVideo) {

            final SipUri uri = SipUri.parse(remoteContact);
            final boolean isGroupCall = uri.getUser().startsWith(VersionManager.PREFIX_GROUP_CHAT_CALL);
            Intent intent;

            if (!isGroupCall) {
                // sContext is set by setContext or init before any incoming call arrives. Unlike
                // broadcastIntent, this path does not check it for null.
                intent = new Intent(sContext, CallActivity.getClassInstance());
            } else {
                intent = CallGroupChatActivity.newIncomingGroupChatCall(sContext, uri);
            }
            int type = 0;
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("EXTRA_CALL_ID", callId);

            boolean isExternal = uri.isExternal();
            String displayName = uri.getDisplayName();
            String normalizedNumber = uri.getNormalizedNumber();
            String remoteNumber = uri.getUser();
			intent.putExtra("EXTRA_CALL_HOST", uri.getHost());
			intent.putExtra("EXTRA_CALL_EXTERNAL", isExternal);
            intent.putExtra("EXTRA_CALL_DISPLAYNAME", displayName);
			intent.putExtra("EXTRA_CALL_NORMALIZEDNUMBER", normalizedNumber);
            intent.putExtra("EXTRA_CALL_USER", remoteNumber);
            intent.putExtra("EXTRA_CALL_TYPE", type);
			intent.putExtra("EXTRA_CALL_VIDEO", hasVideo);
            final SipFormattedUri sipFormattedUri = new SipFormattedUri(uri, uri.isExternal());
            final Contact contact = ContactsDAOProvider.getProvider().fetchBySipUri(sipFormattedUri);
            if (contact != null) {
                intent.putExtra("contact", contact);
            }
			sContext.startActivity(intent);
		}

		/**
		 * Broadcasts the call state, status code and reason unchanged.
		 */
		@Override
		public final void onCallState(int callId, int state, int statusCode,
				String reason) {

			Intent intent = new Intent("ne.jp.otech.sip.CALLSTATE_CHANGED");
			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_CALLSTATE", state);
			intent.putExtra("EXTRA_STATUS", statusCode);
			intent.putExtra("EXTRA_STATUS_INFO", reason);

			broadcastIntent(intent);

		}

		/**
		 * Commands are tried before event parsing; the first command whose matchTo accepts the
		 * body handles it and stops further processing.
		 */
		@Override
		public final void onPager(String from, String to, String body,
				String mimeType) {
			for (ICommand command : CommandProvider.getCommandList()) {
				if (command.matchTo(body)) {
					command.processCommand(sContext, from, body);
					return;
				}
			}
			parseEventData(from, body);
		}

		/**
		 * The first factory whose parser matches the body wins. A null from newData ends
		 * processing with nothing saved. parseBody returns a remainder, and when it is non-empty,
		 * the first matching sub-parser builds a sub-event from the parent and replaces it. When
		 * no factory matches, event ends up null and nothing is saved.
		 */
		protected final void parseEventData(String from, String body) {
			// search sip parser
			IEventFactory factory = null;			
			EventData event = null;
			for (int i = 0; i < EventFactoryProvider.getSipFactoryParsers().size(); i++) {
				factory = EventFactoryProvider.getSipFactoryParsers().get(i);
                final ISipMessageEventParser parser = factory.getParser();
                if (parser.matchBodyTo(body, false)) {
                    SipUri remoteURI = SipUri.parse(from);
                    event = factory.newData();
                    if (event == null) {
						return;
					}
					event.setTimestamp(new Date().getTime());
					event.setDirection(EventData.DIRECTION_INCOMING);
					event.setIsNew(true);					
                    String subBody = parser.parseBody(event, body, remoteURI, false);				
					// parse for sub events
					if (!TextUtils.isEmpty(subBody)) {
						for (IEventFactory fact : EventFactoryProvider
								.getSipFactorySubParsers()) {
							final ISipMessageEventParser subParser = fact.getParser();
                            if (subParser.matchBodyTo(subBody, false)) {
                                final EventData subEvent = fact.newData(event);
                                subParser.parseBody(subEvent, subBody, null, false);
                                event = subEvent;
								break;
							}
						}
					}					
					break;
				} else {
					event = null;
				}
			}

            // Processors see the event before it is stored; ineligible events reach neither the
            // processors nor storage.
            if (event != null && event.isEligibleToSave()) {
                for (IEventProcessor proc : EventProcessorProvider.getProcessorList()) {
                    proc.process(sContext, event);
                }
				saveOrUpdateEventData(factory, event);
			}
		}
		
		/**
		 * Events without a confirmation id are not stored; the four services are started instead.
		 * With an id, new incoming events are saved, outgoing ones with no stored match are
		 * ignored, and every stored match is merged with the new data and saved again.
		 */
		private void saveOrUpdateEventData(IEventFactory factory, EventData eventData) {
			if (factory == null || eventData == null) {
				return;
			}			
			final String confId = eventData.getConfId();
			if (TextUtils.isEmpty(confId)) {
				EventsService.startService(sContext);
				EventsServiceForTextMessage.startService(sContext);
				NotificationService.startService(sContext);
				EventsSyncService.startService(sContext);
				return;
			}
			final List<EventData> eventDataList = factory.findMatched(sContext
					.getContentResolver(), eventData);
			if (eventDataList == null || eventDataList.isEmpty()) {
				if (eventData.isIncoming()) {
					eventData.saveForProcessing(sContext);
				} else {
					Log.d("PJSIPManager ignore event:" + eventData);
				}
			} else {
				if (eventDataList.size() > 1) {
					Log.e("PJSIPManager found " + eventDataList.size()
							+ " events with the same confId:" + confId
							+ ". Please report this and fixme me!!");
				}
				for (EventData existEventData : eventDataList) {
					existEventData.update(eventData);
					existEventData.saveForProcessing(sContext);
				}
			}
		}

		/**
		 * Status 408 restarts the transport through networkChanged before the report is handled.
		 * Codes 200 to 299 map to OK and anything else to FAILED, so 202 gives OK and 408 gives
		 * FAILED. An unknown confirmation id is only logged, and an event whose factory is missing
		 * is dropped without a confirmation.
		 */
		@Override
        public final void onPagerStatus(String to, String confirmationId, int statusCode) {
            if (statusCode == 408) {
                Log.d("onPagerStatus 408 restarting transport");
                networkChanged();
            }
            EventData event = sEventPendingTransactionMap.remove(confirmationId);
            if ( event != null ) {
                IEventFactory factory = EventFactoryProvider.getFactoryByType(event.getType(), event.getSubtype());
                if ( factory != null ) {
                    IEventFactory.Status status = statusCode >= 200 && statusCode < 300 ?
                            IEventFactory.Status.OK : IEventFactory.Status.FAILED;
                    factory.dispatchEventConf(sContext, event, status, statusCode);
                }
            } else {
                Log.e("onPagerStatus not found pending transaction for confId:" + confirmationId);
            }
        }

        /**
         * Broadcasts the audio media state for the call.
         */
        @Override
		public final void onCallAudioMediaState(int callId, int state) {
			Intent intent = new Intent("ne.jp.otech.sip.MEDIASTATE_CHANGED");
			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_AUDIO_MEDIA_STATE", state);

			broadcastIntent(intent);
		}

		/**
		 * The int flag is forwarded unchanged as the video-request extra.
		 */
		@Override
		public final void onCallVideoMediaState(int callId, int isVideoCallRequested) {
			Intent intent = new Intent("ne.jp.otech.sip.VIDEOMODE_CHANGED");
			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", isVideoCallRequested);

			broadcastIntent(intent);
		}

		/**
		 * Broadcasts only the call id, so receivers have to fetch any other details themselves.
		 */
		@Override
		public final void onCallRemoteVideoOfferCallback(int callId) {
			Intent intent = new Intent(
					"ne.jp.otech.sip.INTENT_REMOTE_VIDEO_OFFER");
			intent.putExtra("EXTRA_CALL_ID", callId);

			broadcastIntent(intent);
		}

		/**
		 * Forwards the message-waiting body; the account id is not included.
		 */
		@Override
		public final void onMWI(int accountId, String messageBody) {
			Intent intent = new Intent("ne.jp.otech.sip.MWI");
			intent.putExtra("EXTRA_MESSAGE_BODY", messageBody);

			broadcastIntent(intent);
		}

		/**
		 * Broadcasts the sender's URI, the presence status and the note.
		 */
		@Override
		public final void onPresence(String from, int status, String note) {
			Intent intent = new Intent("ne.jp.otech.sip.SIP_PRESENCE");
			intent.putExtra("EXTRA_URI", from);
			intent.putExtra("EXTRA_STATUS", status);
			intent.putExtra("EXTRA_STATUS_INFO", note);

			broadcastIntent(intent);
		}

		/**
		 * Carries only the requester's URI; the reply goes through
		 * sendPresenceSubscribeRequestResponse.
		 */
		@Override
		public final void onPresenceSubscriptionRequest(String from) {
			Intent intent = new Intent(
					"ne.jp.otech.sip.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
			intent.putExtra("EXTRA_URI", from);
			broadcastIntent(intent);
		}

		/**
		 * Passes the content type and body through to receivers unparsed.
		 */
		@Override
		public final void onRlmiNotifyCallback(String content_type,
				String content_body) {

			Intent intent = new Intent("ne.jp.otech.sip.SIP_PRESENCE_NOTIFY");
			intent.putExtra("EXTRA_CONTENT_TYPE", content_type);
			intent.putExtra("EXTRA_CONTENT", content_body);
			broadcastIntent(intent);
		}

		/**
		 * Broadcasts the sender and INFO body; only the sender is logged.
		 */
		@Override
		public final void onInfoCallback(String from, String body) {
			Log.d("PJSIPManager info from:" + from);
			Intent intent = new Intent("ne.jp.otech.sip.SIP_INFO_MSG");
			intent.putExtra("EXTRA_URI", from);
			intent.putExtra("EXTRA_SIP_INFO_BODY", body);
			broadcastIntent(intent);
		}

        /**
         * Broadcast with no extras, acting as a signal that an account was set.
         */
        @Override
        public final void onAccountSet() {
            Log.d("PJSIPManager Account set");
            Intent intent = new Intent("ne.jp.otech.sip.SIP_ACOUNTS_MSG");
            broadcastIntent(intent);
        }
	}
}

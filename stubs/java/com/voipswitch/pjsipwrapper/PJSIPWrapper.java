/*
 * Unlike the native pjsip stack, whose results come from network traffic, this stub makes every
 * result up in memory. Registration depends only on having a password, outgoing calls ring at
 * once, and each callback is queued to one daemon thread, so it arrives after the call that caused
 * it has returned.
 */
package com.voipswitch.pjsipwrapper;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plain stand-in of the native SIP stack, with no network: accounts, calls, pending messages and
 * subscriptions in memory; answers as the stack would (ids, 0 or an error for a bad id or state);
 * reports to the listener on its own thread. The "remote side" methods act as the far end.
 */
public class PJSIPWrapper {

    public static final int CALL_CALLING = 1, CALL_INCOMING = 2, CALL_EARLY = 3, CALL_CONNECTING = 4,
            CALL_CONFIRMED = 5, CALL_DISCONNECTED = 6;
    public static final int MEDIA_ACTIVE = 1, MEDIA_LOCAL_HOLD = 2;
    /** pj status: invalid argument (bad id), invalid operation (wrong state). */
    public static final int PJ_EINVAL = 70004, PJ_EINVALIDOP = 70013;

    public interface PJSIPListener {
        void onRregState(int accountId, int regState, String reason);
        void onIncomingCall(int callId, String remoteContact, boolean hasVideo);
        void onCallState(int callId, int state, int statusCode, String reason);
        void onPager(String from, String to, String body, String mimeType);
        void onPagerStatus(String to, String confirmationId, int statusCode);
        void onCallAudioMediaState(int callId, int state);
        void onCallVideoMediaState(int callId, int isVideoCallRequested);
        void onCallRemoteVideoOfferCallback(int callId);
        void onMWI(int accountId, String messageBody);
        void onPresence(String from, int status, String note);
        void onPresenceSubscriptionRequest(String from);
        void onRlmiNotifyCallback(String content_type, String content_body);
        void onInfoCallback(String from, String body);
        void onAccountSet();
    }

    private interface Event {
        void to(PJSIPListener listener);
    }

    private static class Account {
        String regUri, password;
        boolean registered;
    }

    private static class Call {
        int state;
        String remote;
        boolean incoming, video, hold;
        final StringBuilder dtmf = new StringBuilder();
    }

    /** How long the far end's answer to a request takes to come back (a message's status). */
    private static final long ROUND_TRIP_MS = 300;

    private static volatile PJSIPListener sListener;
    private static final ScheduledThreadPoolExecutor sEvents = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "pjsip-events");
        t.setDaemon(true);
        return t;
    });
    private static boolean sInited, sStarted;
    private static int sNextAccountId, sNextCallId;
    private static final Map<Integer, Account> sAccounts = new TreeMap<>();
    private static final Map<Integer, Call> sCalls = new HashMap<>();
    private static final Map<String, String> sPendingMessages = new HashMap<>();
    private static final Set<String> sSubscriptions = new HashSet<>();
    private static final List<String> sSent = new ArrayList<>();

    private PJSIPWrapper() {
    }

    private static void report(Event event) {
        reportAfter(event, 0);
    }

    private static void reportAfter(Event event, long delayMs) {
        sEvents.schedule(() -> {
            PJSIPListener listener = sListener;
            if (listener != null) {
                event.to(listener);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private static void callState(int callId, Call call, int state, int code, String reason) {
        call.state = state;
        if (state == CALL_DISCONNECTED) {
            sCalls.remove(callId);
        }
        report(l -> l.onCallState(callId, state, code, reason));
    }

    private static void end(int callId, Call call, int code) {
        callState(callId, call, CALL_DISCONNECTED, code, code == 200 ? "Normal call clearing"
                : code == 486 ? "Busy Here" : code == 487 ? "Request Terminated" : "Decline");
    }

    private static void connect(int callId, Call call) {
        callState(callId, call, CALL_CONNECTING, 200, "OK");
        callState(callId, call, CALL_CONFIRMED, 200, "OK");
        report(l -> l.onCallAudioMediaState(callId, MEDIA_ACTIVE));
    }

    private static Call confirmed(int callId) {
        Call call = sCalls.get(callId);
        return call != null && call.state == CALL_CONFIRMED ? call : null;
    }

    public static int create() {
        return 0;
    }

    public static void setListener(PJSIPListener listener) {
        sListener = listener;
    }

    public static synchronized int init(Context context, int transport, String srvRecordsDomain,
            boolean presencePublish, boolean pushNotification, boolean flag) {
        if (sInited) {
            return PJ_EINVALIDOP;
        }
        // Every argument is ignored and no SIP transport is opened, whereas the real stack's init
        // sets up the transport it is given.
        sInited = true;
        return 0;
    }

    public static synchronized int main() {
        sStarted = sInited;
        return sInited ? 0 : PJ_EINVALIDOP;
    }

    public static synchronized int release() {
        sInited = sStarted = false;
        sAccounts.clear();
        sCalls.clear();
        sPendingMessages.clear();
        sSubscriptions.clear();
        sSent.clear();
        return 0;
    }

    // The NAT, security, user-agent and codec settings have no effect: there is no network.

    public static void setOutboundProxy(String proxy) {
    }

    public static void setStunServer(String server) {
    }

    public static void setIceEnabled(boolean enabled) {
    }

    public static void setTurnServer(boolean on, String server, String realm, String user, String pass) {
    }

    public static void setTransportSecurity(int transport, int signalMode, String srtpPath) {
    }

    public static void setUserAgent(String userAgent) {
    }

    public static void setCodecPriority(String codec, int frameRate, int priority) {
    }

    /** The given id when that account exists, else a new one; -1 before main or without a URI. */
    public static synchronized int createOrModifyAccount(String from, String regUri, String realm, String user,
            String password, String contact, boolean register, boolean allowContactRewrite, boolean unregister,
            String instance, int accountId) {
        if (!sStarted || regUri == null || regUri.isEmpty()) {
            return -1;
        }
        if (!sAccounts.containsKey(accountId)) {
            accountId = sNextAccountId++;
            sAccounts.put(accountId, new Account());
        }
        Account account = sAccounts.get(accountId);
        account.regUri = regUri;
        account.password = password;
        report(l -> l.onAccountSet());
        return accountId;
    }

    public static synchronized int removeAccount(int accountId) {
        return sAccounts.remove(accountId) != null ? 0 : PJ_EINVAL;
    }

    public static synchronized int[] getAccounts() {
        return sAccounts.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    /** Reports 200, or 401 with no password to answer the registrar's challenge; 0 after unregister. */
    public static synchronized int registerAccount(int accountId) {
        return register(accountId, true);
    }

    public static synchronized int unregisterAccount2(int accountId) {
        return register(accountId, false);
    }

    private static int register(int accountId, boolean on) {
        Account account = sAccounts.get(accountId);
        if (account == null) {
            return PJ_EINVAL;
        }
        sSent.add("REGISTER " + account.regUri + (on ? "" : " expires=0"));
        // A real registrar decides this outcome from its own response; here having a non-empty
        // password alone gives 200 and having none gives 401, with no server involved.
        int state = !on ? 0 : account.password != null && !account.password.isEmpty() ? 200 : 401;
        account.registered = state == 200;
        report(l -> l.onRregState(accountId, state, state == 200 ? "OK" : on ? "Unauthorized" : "Unregistered"));
        return 0;
    }

    public static synchronized int networkChanged(int accountId) {
        Account account = sAccounts.get(accountId);
        return account == null ? PJ_EINVAL : account.registered ? register(accountId, true) : 0;
    }

    public static synchronized int makeCall(int accountId, String uri, boolean isVideo, boolean isResumed) {
        return makeCallToParking(accountId, uri, isVideo, null);
    }

    /** Reports 1 CALLING, then 3 EARLY (the far end rings). Returns the call id, or -1. */
    public static synchronized int makeCallToParking(int accountId, String uri, boolean isVideo, String replaces) {
        if (!sAccounts.containsKey(accountId) || uri == null || uri.isEmpty()) {
            return -1;
        }
        int callId = sNextCallId++;
        Call call = new Call();
        call.remote = uri;
        call.video = isVideo;
        sCalls.put(callId, call);
        sSent.add("INVITE " + uri + (replaces != null ? " Replaces: " + replaces : ""));
        callState(callId, call, CALL_CALLING, 0, "CALLING");
        // The 180 Ringing is made up and reported straight after CALLING, whereas a real stack
        // reports EARLY only when the far end's provisional response arrives.
        callState(callId, call, CALL_EARLY, 180, "Ringing");
        return callId;
    }

    /** BYE (200) when confirmed, else CANCEL (487) an outgoing call or decline (603) an incoming one. */
    public static synchronized int hangupCall(int callId) {
        Call call = sCalls.get(callId);
        if (call == null) {
            return PJ_EINVAL;
        }
        end(callId, call, call.state == CALL_CONFIRMED ? 200 : call.incoming ? 603 : 487);
        return 0;
    }

    /** Answers a ringing incoming call: 2xx connects it, 3xx and up end it. */
    public static synchronized int answerCall(int callId, int code, boolean isVideo) {
        Call call = sCalls.get(callId);
        if (call == null) {
            return PJ_EINVAL;
        }
        if (!call.incoming || call.state > CALL_EARLY) {
            return PJ_EINVALIDOP;
        }
        if (code >= 200 && code < 300) {
            call.video = isVideo;
            connect(callId, call);
        } else if (code >= 300) {
            end(callId, call, code);
        }
        return 0;
    }

    public static synchronized String getCallInfo(int callId) {
        Call call = sCalls.get(callId);
        return call == null ? "" : "call " + callId + " state=" + call.state + " remote=" + call.remote
                + " video=" + call.video + " hold=" + call.hold + " dtmf=" + call.dtmf;
    }

    public static synchronized int dialDTMF(int callId, String digits, int duration) {
        Call call = confirmed(callId);
        if (call == null || digits == null || !digits.matches("[0-9A-Da-d*#]+")) {
            return PJ_EINVAL;
        }
        call.dtmf.append(digits);
        return 0;
    }

    public static synchronized int setCallHold(int callId, boolean hold) {
        Call call = confirmed(callId);
        if (call == null) {
            return PJ_EINVAL;
        }
        call.hold = hold;
        sSent.add("INVITE " + call.remote + (hold ? " a=sendonly" : " a=sendrecv"));
        report(l -> l.onCallAudioMediaState(callId, hold ? MEDIA_LOCAL_HOLD : MEDIA_ACTIVE));
        return 0;
    }

    public static synchronized int setCallReInvite(int callId) {
        return setCallHold(callId, false);
    }

    /** Joins a confirmed call to the local conference bridge (no media here). */
    public static synchronized int addToConference(int callId) {
        return confirmed(callId) != null ? 0 : PJ_EINVAL;
    }

    public static synchronized int removeFromConference(int callId) {
        return confirmed(callId) != null ? 0 : PJ_EINVAL;
    }

    /** Blind transfer; the app ends the call itself. */
    public static synchronized int transferCall(int callId, String uri) {
        Call call = confirmed(callId);
        if (call == null || uri == null || uri.isEmpty()) {
            return PJ_EINVAL;
        }
        sSent.add("REFER " + call.remote + " Refer-To: " + uri);
        return 0;
    }

    public static synchronized int transferCalls(int fromCallId, int toCallId) {
        Call from = confirmed(fromCallId);
        Call to = confirmed(toCallId);
        if (from == null || to == null || from == to) {
            return PJ_EINVAL;
        }
        sSent.add("REFER " + from.remote + " Refer-To: " + to.remote + "?Replaces=" + toCallId);
        return 0;
    }

    public static synchronized int sendInfo(int accountId, String body, String uri, String from, String mimeType,
            String callId) {
        if (!sAccounts.containsKey(accountId) || uri == null) {
            return PJ_EINVAL;
        }
        sSent.add("INFO " + uri + " " + mimeType + " " + body);
        return 0;
    }

    /** Pending until its status comes back a round trip later: 200, or 408 (no transport) when not registered. */
    public static synchronized int sendSMS(int accountId, String body, String uri, String from, String mimeType,
            String extraHeader, String confirmationId) {
        Account account = sAccounts.get(accountId);
        if (account == null || uri == null) {
            return PJ_EINVAL;
        }
        sSent.add("MESSAGE " + uri + " " + mimeType + " " + body);
        sPendingMessages.put(confirmationId, uri);
        int status = account.registered ? 200 : 408;
        reportAfter(l -> {
            String to;
            synchronized (PJSIPWrapper.class) {
                to = sPendingMessages.remove(confirmationId);
            }
            if (to != null) {
                l.onPagerStatus(to, confirmationId, status);
            }
        }, ROUND_TRIP_MS);
        return 0;
    }

    public static synchronized int publishMyPresence(int accountId, int presence, String note) {
        Account account = sAccounts.get(accountId);
        if (account == null) {
            return PJ_EINVAL;
        }
        sSent.add("PUBLISH " + account.regUri + " " + presence + " " + note);
        return 0;
    }

    public static synchronized int subscribeForPresence(String uri, boolean on) {
        if (sAccounts.isEmpty() || uri == null) {
            return PJ_EINVAL;
        }
        if (on ? sSubscriptions.add(uri) : sSubscriptions.remove(uri)) {
            sSent.add("SUBSCRIBE " + uri + (on ? "" : " expires=0"));
        }
        return 0;
    }

    public static synchronized int sendPresenceSubscribeRequestResponse(int accountId, String uri, boolean accept) {
        if (!sAccounts.containsKey(accountId) || uri == null) {
            return PJ_EINVAL;
        }
        sSent.add((accept ? "200 " : "603 ") + "SUBSCRIBE " + uri);
        return 0;
    }

    public static synchronized int rlmiSubscribeToList(int accountId, String params) {
        return sAccounts.containsKey(accountId) ? subscribeForPresence("list" + params, true) : PJ_EINVAL;
    }

    public static synchronized int rlmiUnsubscribeFromList(int accountId, String uri) {
        return sAccounts.containsKey(accountId) ? subscribeForPresence("list" + uri, false) : PJ_EINVAL;
    }

    // ----- the remote side, for a test or a run -----

    /** An INVITE arrives: reports it, then 3 EARLY (180 sent). Returns the call id, -1 with no account. */
    public static synchronized int incomingCall(String remoteContact, boolean hasVideo) {
        if (sAccounts.isEmpty()) {
            return -1;
        }
        int callId = sNextCallId++;
        Call call = new Call();
        call.remote = remoteContact;
        call.incoming = true;
        call.video = hasVideo;
        call.state = CALL_INCOMING;
        sCalls.put(callId, call);
        report(l -> l.onIncomingCall(callId, remoteContact, hasVideo));
        callState(callId, call, CALL_EARLY, 180, "Ringing");
        return callId;
    }

    /** The far end answers a ringing outgoing call; false when there is none with that id. */
    public static synchronized boolean remoteAnswer(int callId) {
        Call call = sCalls.get(callId);
        if (call == null || call.incoming || call.state > CALL_EARLY) {
            return false;
        }
        connect(callId, call);
        return true;
    }

    /** The far end ends a call: BYE (200), busy (486) to our INVITE, or CANCEL (487) of its own. */
    public static synchronized boolean remoteHangUp(int callId) {
        Call call = sCalls.get(callId);
        if (call != null) {
            end(callId, call, call.state == CALL_CONFIRMED ? 200 : call.incoming ? 487 : 486);
        }
        return call != null;
    }

    public static void incomingMessage(String from, String to, String body, String mimeType) {
        report(l -> l.onPager(from, to, body, mimeType));
    }

    /** The far end's presence reaches a subscription (the address as subscribed); false without one. */
    public static synchronized boolean presenceNotify(String from, int status, String note) {
        if (!sSubscriptions.contains(from)) {
            return false;
        }
        report(l -> l.onPresence(from, status, note));
        return true;
    }

    public static void incomingInfo(String from, String body) {
        report(l -> l.onInfoCallback(from, body));
    }

    /** The requests sent since the last release, one line each. */
    public static synchronized List<String> sentRequests() {
        return new ArrayList<>(sSent);
    }

    /** Waits until every event reported so far, and any it led to, has reached the listener. */
    public static void awaitEvents() {
        try {
            do {
                while (!sEvents.getQueue().isEmpty()) {
                    Thread.sleep(5);
                }
                sEvents.submit(() -> { }).get(10, TimeUnit.SECONDS);
            } while (!sEvents.getQueue().isEmpty());
        } catch (Exception e) {
            throw new IllegalStateException("SIP event thread stuck", e);
        }
    }
}

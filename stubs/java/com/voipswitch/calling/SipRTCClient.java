package com.voipswitch.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.voipswitch.sip.SipUri;
import com.voipswitch.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unique.packagename.VippieApplication;
import unique.packagename.service.SipServiceCallbacks;
import unique.packagename.service.pjsip.PJSIPException;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.util.VersionManager;

/**
 * Small working replacement of the maker's core library SIP signalling client: keeps the calls
 * of the call screen and drives them through PJSIPManager, listens to its SipServiceCallbacks
 * broadcasts, updates the calls and reports to the SignalingEvents. The stack carries no SDP, so
 * the far end's descriptions are made from what it reports: it answers each of our offers as
 * offered once the stack confirms the call or its hold state, an incoming call offers the video it
 * announced, and a hold by the far end comes as its offer to only send.
 */
public class SipRTCClient implements AppRTCClient {

    private static final int STATE_CONFIRMED = 5, STATE_DISCONNECTED = 6;
    private static final int MEDIA_LOCAL_HOLD = 2, MEDIA_REMOTE_HOLD = 3;

    private final Context mContext;
    private final SignalingEvents mEvents;
    private final Map<Integer, SipCall> mCallHolder = new LinkedHashMap<>();
    /** The stack's ids of the calls that ended. */
    private final Set<Integer> mEnded = new HashSet<>();
    /** Calls whose failed answer or re-INVITE was already tried again. */
    private final Set<Integer> mRetried = new HashSet<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStackEvent(intent);
        }
    };

    public SipRTCClient(Context context, SignalingEvents events) {
        mContext = context;
        mEvents = events;
        IntentFilter filter = new IntentFilter(SipServiceCallbacks.INTENT_CALLSTATE_CHANGED);
        filter.addAction(SipServiceCallbacks.INTENT_AUDIO_MEDIA_STATE_CHANGED);
        filter.addAction(SipServiceCallbacks.INTENT_VIDEO_MEDIA_STATE_CHANGED);
        filter.addAction(SipServiceCallbacks.INTENT_REMOTE_VIDEO_OFFER);
        filter.addAction(SipServiceCallbacks.INTENT_SIP_INFO_MSG);
        context.registerReceiver(mReceiver, filter);
    }

    public Map<Integer, SipCall> getmCallHolder() {
        return mCallHolder;
    }

    public List<SipUri> getCallsUri() {
        List<SipUri> uris = new ArrayList<>();
        for (SipCall call : mCallHolder.values()) {
            uris.add(call.getUri());
        }
        return uris;
    }

    public Map<SipUri, Integer> getCallsMapUri() {
        Map<SipUri, Integer> uris = new LinkedHashMap<>();
        for (SipCall call : mCallHolder.values()) {
            uris.put(call.getUri(), call.getId());
        }
        return uris;
    }

    public int getCallState(int callId) {
        SipCall call = mCallHolder.get(callId);
        return call != null ? call.getState() : 0;
    }

    public boolean isOnHold(int callId) {
        SipCall call = mCallHolder.get(callId);
        return call != null && call.isLocalHeld();
    }

    /** A new call may be made while fewer than the most calls at once are kept. */
    public boolean isCallAllowed(int callId, int callType) {
        return !mCallHolder.containsKey(callId) && mCallHolder.size() < VersionManager.MAX_CALLS_COUNT;
    }

    /** An incoming call from this address is already kept. */
    public boolean hasRejectIncomingCall(SipUri uri) {
        for (SipCall call : mCallHolder.values()) {
            if (call.isIncomingCall() && call.getUri().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the call; its session starts now, except a push call's, which starts when it is accepted.
     * An incoming or push call is reported in the ringing state that the stack reported before it was kept.
     */
    public void createCall(SipCall call) {
        mCallHolder.put(call.getId(), call);
        mEvents.onCallAdded(call);
        if (call.isIncomingCall()) {
            mEvents.onCallStateChanged(call, 0, call.getState(), mCallHolder.size() > 1);
        }
        if (call.getCallType() == 0) {
            SessionDescriptionParser offer = new SessionDescriptionParser(SessionDescriptionParser.describe(
                    SessionDescription.Type.OFFER, call.isVideoRequested(), call.isVideoRequested(), "sendrecv"));
            startSession(call, false, call.isVideoRequested(), offer);
        } else if (call.getCallType() == 1) {
            startSession(call, true, call.isVideoRequested(), null);
        }
    }

    private void startSession(SipCall call, boolean initiator, boolean video, SessionDescriptionParser offer) {
        List<PeerConnection.IceServer> iceServers = VersionManager.ICE_SERVER_LIST;
        mEvents.onConnectedToRoom(new SignalingParameters(iceServers, initiator, call.getCallType(), call.getId(),
                video, offer, call.getUri().isExternal()));
    }

    /** The user takes a parked call: the app calls in to the parking with its own offer. */
    public void acceptPushCall(int callId, boolean isVideo) {
        SipCall call = mCallHolder.get(callId);
        if (call != null) {
            startSession(call, true, isVideo, null);
        }
    }

    public void onLocalSdpReady(int callId, PeerConnection.CallState state, SessionDescription sdp) {
        SipCall call = mCallHolder.get(callId);
        if (call != null) {
            call.mLocalSdp = sdp;
        }
    }

    /** Places the call with the stack; the stack's id replaces -1. */
    public void makeCall(int callId) {
        SipCall call = mCallHolder.get(callId);
        if (call == null) {
            return;
        }
        boolean video = call.mLocalSdp != null && new SessionDescriptionParser(call.mLocalSdp).hasVideo();
        int newId;
        try {
            newId = call.getCallType() == 2
                    ? PJSIPManager.makeCallToParking(toStack(call.getUri()), video, call.getExtraHeader())
                    : PJSIPManager.makeCall(toStack(call.getUri()), video, false);
        } catch (PJSIPException e) {
            mEvents.onChannelError(e.getMessage());
            return;
        }
        if (newId < 0) {
            mEvents.noAllowedCalls();
            return;
        }
        mCallHolder.remove(callId);
        call.setId(newId);
        mCallHolder.put(newId, call);
        mEvents.onCallRelocated(callId, newId);
    }

    /** The local answer is ready; the stack sends it with the 200 of acceptCall. */
    public void answerCallReady(int callId) {
        Log.d("SipRTCClient answer ready for call " + callId);
    }

    public void acceptCall(int callId, boolean video) {
        SipCall call = mCallHolder.get(callId);
        if (call == null) {
            return;
        }
        setVideo(call, video, video);
        if (PJSIPManager.acceptCall(callId, video) == -10) {
            mRetried.remove(callId);
        } else if (mRetried.add(callId)) {
            mEvents.callAgainAcceptCall(callId, video);
        }
    }

    public void holdCall(int callId) {
        try {
            PJSIPManager.setCallHold(callId, true);
        } catch (PJSIPException e) {
            Log.w("SipRTCClient hold of call " + callId + " failed: " + e.getMessage());
        }
    }

    public void reInvite(int callId) {
        if (PJSIPManager.setCallReinvite(callId) == 1) {
            mRetried.remove(callId);
        } else if (mCallHolder.containsKey(callId) && mRetried.add(callId)) {
            mEvents.callAgainReinvite(callId);
        }
    }

    public void transferCallTo(int callId, SipUri to) {
        try {
            PJSIPManager.transferCall(callId, toStack(to));
        } catch (PJSIPException e) {
            Log.w("SipRTCClient transfer of call " + callId + " failed: " + e.getMessage());
        }
    }

    /**
     * Hangs up, or declines with 486 a ringing incoming call (also one that is not kept, such as a
     * second call from the same address); a call not placed yet is dropped.
     */
    public void endCall(int callId) {
        SipCall call = mCallHolder.get(callId);
        if (call == null) {
            if (callId >= 0 && !mEnded.contains(callId)) {
                PJSIPManager.rejectCall(callId);
            }
        } else if (callId < 0) {
            mCallHolder.remove(callId);
            call.setState(STATE_DISCONNECTED);
            mEvents.onCallRemoved(call);
        } else if (call.getCallType() == 0 && !call.isConfirmed()) {
            PJSIPManager.rejectCall(callId);
        } else {
            try {
                PJSIPManager.releaseCall(callId);
            } catch (PJSIPException e) {
                Log.w("SipRTCClient hang-up of call " + callId + " failed: " + e.getMessage());
            }
        }
    }

    /** Ends every call and stops listening to the stack. */
    public void closeCalls() {
        for (SipCall call : new ArrayList<>(mCallHolder.values())) {
            endCall(call.getId());
        }
        mCallHolder.clear();
        mContext.unregisterReceiver(mReceiver);
    }

    public void onVideoLocalChange(int callId, boolean enable) {
        SipCall call = mCallHolder.get(callId);
        if (call != null) {
            setVideo(call, enable, call.mVideoRemote);
        }
    }

    public void onVideoRemoteChange(int callId, boolean enable) {
        SipCall call = mCallHolder.get(callId);
        if (call != null) {
            setVideo(call, call.mVideoLocal, enable);
        }
    }

    /** SIP carries the candidates inside the session descriptions: nothing is sent apart. */
    public void sendLocalIceCandidate(IceCandidate candidate) {
    }

    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates) {
    }

    private void setVideo(SipCall call, boolean local, boolean remote) {
        if (call.mVideoLocal != local || call.mVideoRemote != remote) {
            call.mVideoLocal = local;
            call.mVideoRemote = remote;
            mEvents.onCallMediaStateChanged(call);
        }
    }

    /** The address as the stack takes it: a copy (the stack sets its port), on the SIP server by default. */
    private static SipUri toStack(SipUri uri) {
        String host = uri.getHost() == null || uri.getHost().isEmpty()
                ? VippieApplication.getSettings().getSipServer() : uri.getHost();
        return new SipUri(uri.getUser(), host, 0, uri.getDisplayName(), (String) null);
    }

    private void onStackEvent(Intent intent) {
        String action = intent.getAction();
        if (SipServiceCallbacks.INTENT_SIP_INFO_MSG.equals(action)) {
            onInfo(intent.getStringExtra(SipServiceCallbacks.EXTRA_URI),
                    intent.getStringExtra(SipServiceCallbacks.EXTRA_SIP_INFO_BODY));
            return;
        }
        SipCall call = mCallHolder.get(intent.getIntExtra(SipServiceCallbacks.EXTRA_CALL_ID, Integer.MIN_VALUE));
        if (call == null) {
            return;
        }
        if (SipServiceCallbacks.INTENT_CALLSTATE_CHANGED.equals(action)) {
            onCallState(call, intent.getIntExtra(SipServiceCallbacks.EXTRA_CALLSTATE, 0),
                    intent.getIntExtra(SipServiceCallbacks.EXTRA_STATUS, 0));
        } else if (SipServiceCallbacks.INTENT_AUDIO_MEDIA_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(SipServiceCallbacks.EXTRA_AUDIO_MEDIA_STATE, 0);
            boolean remoteHeld = state == MEDIA_REMOTE_HOLD;
            call.mLocalHeld = state == MEDIA_LOCAL_HOLD;
            answerLocalOffer(call);
            if (remoteHeld != call.mRemoteHeld) {
                call.mRemoteHeld = remoteHeld;
                mEvents.onRemoteDescription(call.getId(), new SessionDescriptionParser(SessionDescriptionParser.describe(
                        SessionDescription.Type.OFFER, call.mVideoRemote, call.mVideoRemote, remoteHeld ? "sendonly" : "sendrecv")));
            }
        } else if (SipServiceCallbacks.INTENT_VIDEO_MEDIA_STATE_CHANGED.equals(action)) {
            mEvents.onRemoteVideoAnswer(call.getId(),
                    intent.getIntExtra(SipServiceCallbacks.EXTRA_IS_VIDEO_CALL_REQUESTED, 0) != 0);
        } else if (SipServiceCallbacks.INTENT_REMOTE_VIDEO_OFFER.equals(action)) {
            SessionDescriptionParser offer = new SessionDescriptionParser(SessionDescriptionParser.describe(
                    SessionDescription.Type.OFFER, true, true, "sendrecv"));
            if (!mEvents.onRemoteDescription(call.getId(), offer)) {
                mEvents.delegateToNewPeerConnection(call.getId(), offer);
            }
            setVideo(call, call.mVideoLocal, true);
        }
    }

    private void onCallState(SipCall call, int state, int statusCode) {
        int oldState = call.getState();
        boolean multiCall = mCallHolder.size() > 1;
        call.setState(state);
        if (state == STATE_DISCONNECTED) {
            call.setLastError(statusCode >= 300 ? statusCode : 0);
            mCallHolder.remove(call.getId());
            mRetried.remove(call.getId());
            mEnded.add(call.getId());
        }
        mEvents.onCallStateChanged(call, oldState, state, multiCall);
        if (state == STATE_CONFIRMED) {
            answerLocalOffer(call);
        } else if (state == STATE_DISCONNECTED) {
            mEvents.onCallRemoved(call);
        }
    }

    /** The far end answers our pending offer as offered. */
    private void answerLocalOffer(SipCall call) {
        SessionDescription offer = call.mLocalSdp;
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            return;
        }
        call.mLocalSdp = null;
        SessionDescriptionParser answer = new SessionDescriptionParser(new SessionDescriptionParser(offer).answer(true));
        mEvents.onRemoteDescription(call.getId(), answer);
        setVideo(call, answer.hasVideo(), answer.hasVideo());
    }

    /** A conference reports its status as a JSON SIP INFO. */
    private void onInfo(String from, String body) {
        String user = from != null ? SipUri.parse(from).getUser() : null;
        for (SipCall call : mCallHolder.values()) {
            if (call instanceof ConferenceCall && call.getUri().getUser().equals(user)) {
                try {
                    mEvents.onConferenceStatusChanged(new JSONObject(body));
                } catch (JSONException e) {
                    Log.w("SipRTCClient conference status is not JSON: " + body);
                }
            }
        }
    }
}

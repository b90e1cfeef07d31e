package unique.packagename.calling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.voipswitch.calling.AppRTCClient;
import com.voipswitch.util.Log;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.service.pjsip.PJSIPException;
import unique.packagename.service.pjsip.PJSIPManager;

/**
 * The media side of the call screen: one peer connection per call, the active call among them,
 * and the offers and answers of their SIP signalling (first offer or answer, hold, resume, video
 * on or off, re-INVITE), each reported as a local description with its call state. A task can
 * wait for a signalling step to be answered (postExecutor, keyed by the state's name) or for a
 * call to be closed ("CALL_DISCONNECT"). DTMF goes to the SIP stack.
 */
public class PeerConnectionClient {

    private static final String CALL_DISCONNECT = "CALL_DISCONNECT";
    private static final int DTMF_DURATION_MS = 200;
    private static final int STATS_PERIOD_MS = 1000;

    /** A data channel's settings; the calls open none. */
    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits, String protocol,
                boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * The media settings. Only the capture format is used: codecs, bitrates and audio processing
     * are the media engine's, which carries no media here.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing, int videoWidth,
                int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec, boolean videoCodecHwAcceleration,
                boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec, boolean noAudioProcessing,
                boolean aecDump, boolean saveInputAudioToFile, boolean useOpenSLES, boolean disableBuiltInAEC,
                boolean disableBuiltInAGC, boolean disableBuiltInNS, boolean enableLevelControl,
                boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog, DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
        }
    }

    /** What the peer connections report to the call screen. */
    public interface PeerConnectionEvents {

        /** A local offer or answer is ready; the state tells the signalling step it belongs to. */
        void onLocalDescription(int callId, PeerConnection.CallState callState, SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected(boolean hasVideo);

        void onIceDisconnected();

        void onConnected();

        void onDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);

        /**
         * A call's session was set up or changed its hold state; sessionActive tells whether it is
         * the active call's.
         */
        void onSessionStateChanged(boolean sessionActive, int callId, boolean localHold, boolean remoteHold);

        /** The last call's peer connection was closed. */
        void noActivePeerConnections();

        /** The far end turned the call's video off. */
        void onVideoStateChanged(int callId, boolean isVideoEnabled);

        /** A call's peer connection was closed: its SIP call ends too. */
        void endCall(int callId);

        VideoCapturer createVideoCapturer(boolean front);

        /** A parked (push) call, which has no peer connection yet, was taken. */
        void acceptPushCall(int callId, boolean isVideo);

        /** Another call became the active one. */
        void switchCallId(int callId);
    }

    /** One call's peer connection and its video. */
    private class CallConnection implements PeerConnection.Observer {
        int mId;
        final List<PeerConnection.IceServer> mIceServers;
        PeerConnection mPc;
        VideoCapturer mCapturer;
        boolean mVideoOn;
        boolean mHeld;
        boolean mRemoteHeld;
        /** The step whose answer is awaited, or null. */
        PeerConnection.CallState mState;

        CallConnection(int id, List<PeerConnection.IceServer> iceServers, VideoCapturer capturer) {
            mId = id;
            mIceServers = iceServers;
            mCapturer = capturer;
            mPc = mFactory.createPeerConnection(iceServers, this);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (newState == PeerConnection.IceConnectionState.CONNECTED && mCalls.get(mId) == this) {
                mEvents.onIceConnected(mVideoOn);
                mEvents.onConnected();
            }
        }

        void release() {
            mPc.close();
            if (mVideoOn) {
                mCapturer.stopCapture();
            }
        }
    }

    private final EglBase mEglBase;
    private final PeerConnectionEvents mEvents;
    private PeerConnectionParameters mParams;
    private PeerConnectionFactory mFactory;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, CallConnection> mCalls = new LinkedHashMap<>();
    private final Map<String, List<Runnable>> mPostTasks = new HashMap<>();
    private int mActiveCallId = -1;
    private int mStatsPeriodMs = STATS_PERIOD_MS;
    private final Runnable mStatsTask = new Runnable() {
        @Override
        public void run() {
            CallConnection call = mCalls.get(mActiveCallId);
            if (call != null) {
                mEvents.onPeerConnectionStatsReady(call.mPc.getStats());
            }
            mHandler.postDelayed(this, mStatsPeriodMs);
        }
    };

    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters params,
            PeerConnectionEvents events) {
        mEglBase = eglBase;
        mParams = params;
        mEvents = events;
    }

    public EglBase.Context getRenderContext() {
        return mEglBase.getEglBaseContext();
    }

    public void createPeerConnectionFactory(PeerConnectionParameters params) {
        mParams = params;
        mFactory = new PeerConnectionFactory();
    }

    /**
     * The peer connection of the call (a new one replaces the call's old one). A call we place
     * becomes the active one, another only when there is none.
     */
    public void createPeerConnection(VideoSink localSink, List<VideoSink> remoteSinks,
            AppRTCClient.SignalingParameters sp, int callType, List<PeerConnection.IceServer> iceServers,
            boolean videoRequested, VideoCapturer capturer, boolean isExternal) {
        CallConnection old = mCalls.remove(sp.callId);
        if (old != null) {
            old.release();
        }
        CallConnection call = new CallConnection(sp.callId, iceServers, capturer);
        mCalls.put(sp.callId, call);
        setVideo(call, videoRequested && !isExternal);
        if (sp.initiator || !mCalls.containsKey(mActiveCallId)) {
            mActiveCallId = sp.callId;
        }
    }

    /** A new peer connection for a call whose far end changed, answering its offer. */
    public void createNewPeerConnection(int callId, SessionDescriptionParser parser, boolean notActive) {
        CallConnection call = mCalls.get(callId);
        if (call == null) {
            return;
        }
        call.mPc.close();
        call.mPc = mFactory.createPeerConnection(call.mIceServers, call);
        call.mState = PeerConnection.CallState.UPDATE;
        setRemoteDescription(callId, parser, true);
        if (!notActive) {
            setActive(callId);
        }
    }

    /** The active call's offer: the first one (SENDING_OFFER) or a re-INVITE. */
    public void createOffer(boolean initial) {
        CallConnection call = mCalls.get(mActiveCallId);
        if (call != null) {
            sendOffer(call, initial ? PeerConnection.CallState.SENDING_OFFER
                    : PeerConnection.CallState.SENDING_REINVITE, call.mHeld ? "sendonly" : "sendrecv");
        }
    }

    private void sendOffer(CallConnection call, PeerConnection.CallState state, String direction) {
        SessionDescription offer = call.mPc.createOffer(call.mVideoOn, direction);
        call.mPc.setLocalDescription(offer);
        call.mState = state;
        mEvents.onLocalDescription(call.mId, state, offer);
    }

    /** Answers a ringing call (putting the active one on hold); a parked call is handed to the signalling. */
    public void onCallAccept(int callId, boolean initVideo) {
        CallConnection call = mCalls.get(callId);
        if (call == null) {
            mEvents.acceptPushCall(callId, initVideo);
            return;
        }
        CallConnection active = mCalls.get(mActiveCallId);
        if (active != null && active != call && !active.mHeld) {
            hold(active, true);
        }
        setActive(callId);
        setVideo(call, initVideo);
        SessionDescription answer = call.mPc.createAnswer(call.mVideoOn);
        if (answer != null) {
            call.mPc.setLocalDescription(answer);
            mEvents.onLocalDescription(callId, PeerConnection.CallState.SENDING_ANSWER, answer);
            sessionChanged(call);
        }
    }

    private void sessionChanged(CallConnection call) {
        mEvents.onSessionStateChanged(call.mId == mActiveCallId, call.mId, call.mHeld, call.mRemoteHeld);
    }

    /**
     * A remote description. An offer is answered now only when asked (a ringing call waits for
     * onCallAccept); an answer ends the awaited step and runs the tasks that wait for it.
     */
    public void setRemoteDescription(int callId, SessionDescriptionParser sdp, boolean answerNow) {
        CallConnection call = find(callId);
        if (call == null) {
            Log.w("PeerConnectionClient: no peer connection for call " + callId);
            return;
        }
        if (!call.mPc.setRemoteDescription(sdp.getSessionDescription())) {
            mEvents.onPeerConnectionError("Remote " + sdp.getType() + " without an offer for call " + callId);
            return;
        }
        PeerConnection.CallState step = call.mState;
        call.mState = null;
        if (sdp.getType() == SessionDescription.Type.OFFER) {
            if (answerNow) {
                SessionDescription answer = call.mPc.createAnswer(sdp.hasVideo());
                call.mPc.setLocalDescription(answer);
                mEvents.onLocalDescription(callId, step != null ? step : PeerConnection.CallState.UPDATE, answer);
                boolean remoteHeld = !sdp.getDirection().equals("sendrecv");
                if (remoteHeld != call.mRemoteHeld) {
                    call.mRemoteHeld = remoteHeld;
                    sessionChanged(call);
                }
            }
            return;
        }
        if (call.mVideoOn && !sdp.hasVideo()) {
            setVideo(call, false);
            mEvents.onVideoStateChanged(callId, false);
        }
        sessionChanged(call);
        if (step != null) {
            runTasks(step.name());
        }
    }

    /** False when the call has no peer connection to take the step. */
    public boolean setCallState(int callId, PeerConnection.CallState state) {
        CallConnection call = find(callId);
        if (call == null) {
            return false;
        }
        call.mState = state;
        return true;
    }

    /** The call of an id, also when the stack's id has replaced the -1 of a call just placed. */
    private CallConnection find(int callId) {
        CallConnection call = mCalls.get(callId);
        if (call == null && mCalls.containsKey(-1)) {
            call = mCalls.remove(-1);
            call.mId = callId;
            mCalls.put(callId, call);
            if (mActiveCallId == -1) {
                mActiveCallId = callId;
            }
        }
        return call;
    }

    public int getActiveCallId() {
        return mActiveCallId;
    }

    public boolean isInMultiCall() {
        return mCalls.size() > 1;
    }

    private void setActive(int callId) {
        if (callId != mActiveCallId) {
            mActiveCallId = callId;
            mEvents.switchCallId(callId);
        }
    }

    /** Holds or resumes the active call. */
    public void initCallHold(boolean hold) {
        CallConnection call = mCalls.get(mActiveCallId);
        if (call != null) {
            hold(call, hold);
        }
    }

    private void hold(CallConnection call, boolean hold) {
        call.mHeld = hold;
        sendOffer(call, hold ? PeerConnection.CallState.LOCAL_HOLD : PeerConnection.CallState.SENDING_REINVITE,
                hold ? "sendonly" : "sendrecv");
    }

    /**
     * Makes the next call the active one and resumes it, holding the current one; keepNewOnHold
     * leaves the next one on hold.
     */
    public void switchCall(boolean keepNewOnHold) {
        CallConnection next = null;
        for (CallConnection call : mCalls.values()) {
            if (call.mId != mActiveCallId) {
                next = call;
                break;
            }
        }
        if (next == null) {
            return;
        }
        CallConnection current = mCalls.get(mActiveCallId);
        if (current != null && !current.mHeld) {
            hold(current, true);
        }
        setActive(next.mId);
        if (!keepNewOnHold && next.mHeld) {
            hold(next, false);
        }
    }

    /** Turns the active call's video on or off with a re-INVITE; returns the call's id. */
    public int initEnableVideo(boolean enable) {
        CallConnection call = mCalls.get(mActiveCallId);
        if (call == null) {
            return mActiveCallId;
        }
        setVideo(call, enable);
        sendOffer(call, PeerConnection.CallState.SENDING_REINVITE, call.mHeld ? "sendonly" : "sendrecv");
        return call.mId;
    }

    private void setVideo(CallConnection call, boolean on) {
        if (on && call.mCapturer == null) {
            call.mCapturer = mEvents.createVideoCapturer(true);
        }
        on = on && call.mCapturer != null;
        if (on != call.mVideoOn) {
            if (on) {
                call.mCapturer.startCapture(mParams.videoWidth, mParams.videoHeight, mParams.videoFps);
            } else {
                call.mCapturer.stopCapture();
            }
        }
        call.mVideoOn = on;
    }

    /** A new peer connection for the active call, offered again with a re-INVITE when asked. */
    public void initCallReConnect(boolean reinvite) {
        CallConnection call = mCalls.get(mActiveCallId);
        if (call == null) {
            return;
        }
        call.mPc.close();
        call.mPc = mFactory.createPeerConnection(call.mIceServers, call);
        if (reinvite) {
            sendOffer(call, PeerConnection.CallState.SENDING_REINVITE, call.mHeld ? "sendonly" : "sendrecv");
        }
    }

    /** A peer that needs a fresh offer for the active call gets it as a re-INVITE. */
    public void initIOSCall() {
        createOffer(false);
    }

    public void sendDtmf(String digits) {
        try {
            PJSIPManager.dialDTMF(mActiveCallId, digits, DTMF_DURATION_MS);
        } catch (PJSIPException e) {
            Log.w("PeerConnectionClient DTMF " + digits + " not sent: " + e.getMessage());
        }
    }

    public void switchCamera() {
        CallConnection call = mCalls.get(mActiveCallId);
        if (call != null && call.mCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) call.mCapturer).switchCamera();
        }
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        CallConnection call = mCalls.get(mActiveCallId);
        if (call != null && call.mVideoOn) {
            call.mCapturer.changeCaptureFormat(width, height, framerate);
        }
    }

    public void stopVideoSource() {
        for (CallConnection call : mCalls.values()) {
            if (call.mVideoOn) {
                call.mCapturer.stopCapture();
            }
        }
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        CallConnection call = mCalls.get(mActiveCallId);
        if (call != null) {
            call.mPc.addIceCandidate(candidate);
        }
    }

    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
        CallConnection call = mCalls.get(mActiveCallId);
        if (call != null) {
            call.mPc.removeIceCandidates(candidates);
        }
    }

    public void enableStatsEvents(boolean enable) {
        enableStatsEvents(enable, STATS_PERIOD_MS);
    }

    public void enableStatsEvents(boolean enable, int periodMs) {
        mHandler.removeCallbacks(mStatsTask);
        mStatsPeriodMs = periodMs;
        if (enable) {
            mHandler.postDelayed(mStatsTask, periodMs);
        }
    }

    /** Runs the task once the step of that name is answered (or, for "CALL_DISCONNECT", a call closed). */
    public void postExecutor(String key, Runnable task) {
        List<Runnable> tasks = mPostTasks.get(key);
        if (tasks == null) {
            tasks = new ArrayList<>();
            mPostTasks.put(key, tasks);
        }
        tasks.add(task);
    }

    private void runTasks(String key) {
        List<Runnable> tasks = mPostTasks.remove(key);
        if (tasks != null) {
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }

    public void close(final int callId, long delayMs) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                close(callId);
            }
        }, delayMs);
    }

    /** Closes one call's peer connection and ends its call; another call becomes the active one. */
    public void close(int callId) {
        CallConnection call = mCalls.remove(callId);
        if (call == null) {
            return;
        }
        call.release();
        mEvents.endCall(callId);
        if (callId == mActiveCallId) {
            if (mCalls.isEmpty()) {
                mActiveCallId = -1;
            } else {
                setActive(mCalls.keySet().iterator().next());
            }
        }
        if (mCalls.isEmpty()) {
            mEvents.noActivePeerConnections();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                runTasks(CALL_DISCONNECT);
            }
        });
    }

    /** Closes every peer connection. */
    public void close() {
        for (CallConnection call : mCalls.values()) {
            call.release();
        }
        mCalls.clear();
        mPostTasks.clear();
        mHandler.removeCallbacksAndMessages(null);
        mActiveCallId = -1;
        mEvents.onPeerConnectionClosed();
    }
}

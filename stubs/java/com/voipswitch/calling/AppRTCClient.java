package com.voipswitch.calling;

import com.voipswitch.sip.ISipCall;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescriptionParser;

import java.util.List;

/**
 * Small working replacement of the maker's core library signalling contract: what a signalling
 * client (SipRTCClient) hands to the call screen, and the parameters of a call's session.
 */
public interface AppRTCClient {

    /** Where the signalling runs; the SIP client takes its server from the settings instead. */
    class RoomConnectionParameters {
        public final String roomUrl;
        public final String roomId;
        public final boolean loopback;
        public final String urlParameters;

        public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback, String urlParameters) {
            this.roomUrl = roomUrl;
            this.roomId = roomId;
            this.loopback = loopback;
            this.urlParameters = urlParameters;
        }
    }

    /** One call's session: who offers, its type (0 incoming, 1 outgoing, 2 push) and the remote offer. */
    class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final int callType;
        public final int callId;
        public final boolean videoRequested;
        public final SessionDescriptionParser offerSdp;
        public final boolean isExternal;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, int callType,
                int callId, boolean videoRequested, SessionDescriptionParser offerSdp, boolean isExternal) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.callType = callType;
            this.callId = callId;
            this.videoRequested = videoRequested;
            this.offerSdp = offerSdp;
            this.isExternal = isExternal;
        }
    }

    /** What the signalling reports to the call screen. */
    interface SignalingEvents {

        /** A call's session starts: the initiator offers, otherwise offerSdp is the remote offer. */
        void onConnectedToRoom(SignalingParameters params);

        /** The far end answered our request to turn video on (true) or refused it. */
        void onRemoteVideoAnswer(int callId, boolean answer);

        /** A remote offer or answer; false when no peer connection takes it. */
        boolean onRemoteDescription(int callId, SessionDescriptionParser sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

        void onChannelClose();

        void onChannelError(String description);

        void onCallAdded(ISipCall call);

        void onCallRemoved(ISipCall call);

        /** States are the SIP stack's (1 calling ... 5 confirmed, 6 disconnected). */
        void onCallStateChanged(ISipCall call, int oldState, int newState, boolean isMultiCall);

        /** The call's video directions changed. */
        void onCallMediaStateChanged(ISipCall call);

        /** The stack's id replaces the id the call had before it was placed (-1). */
        void onCallRelocated(int oldCallId, int newCallId);

        /** The call cannot be made. */
        void noAllowedCalls();

        void onConferenceStatusChanged(JSONObject notificationObject);

        /** A remote offer for a call no peer connection takes: a new one answers it. */
        void delegateToNewPeerConnection(int callId, SessionDescriptionParser parser);

        void delegateToNewPeerConnectionBecauseFingerrpintChaned(int callId, SessionDescriptionParser parser);

        /** A re-INVITE was not sent; it is tried once more. */
        void callAgainReinvite(int callId);

        /** An answer was not accepted by the stack; it is tried once more. */
        void callAgainAcceptCall(int callId, boolean isVideoMode);
    }
}

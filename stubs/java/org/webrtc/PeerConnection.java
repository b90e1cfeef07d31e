package org.webrtc;

import android.os.Handler;
import android.os.Looper;

/**
 * Plain stand-in of the WebRTC media engine's PeerConnection (the maker's variant, which carries
 * the call states of its SIP signalling): no media. It makes SDP text from parameters and reports
 * ICE connected (on the main thread) once both descriptions are set.
 */
public class PeerConnection {

    /** The signalling step a peer connection is in; the names are the maker's, NOTIHNG included. */
    public enum CallState {
        SENDING_OFFER, SENDING_ANSWER, SENDING_REINVITE, LOCAL_HOLD, UPDATE, NOTIHNG
    }

    public enum IceConnectionState {
        NEW, CONNECTED, CLOSED
    }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);
    }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    private final Observer mObserver;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SessionDescription mLocal;
    private SessionDescription mRemote;
    private IceConnectionState mIceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        mObserver = observer;
    }

    /** An offer; a video line once there was one keeps its place, declined when video is off. */
    public SessionDescription createOffer(boolean video, String direction) {
        boolean videoLine = video || hasVideoLine(mLocal) || hasVideoLine(mRemote);
        return SessionDescriptionParser.describe(SessionDescription.Type.OFFER, videoLine, video, direction);
    }

    /** The answer to the remote offer, or null when there is none. */
    public SessionDescription createAnswer(boolean video) {
        if (mRemote == null || mRemote.type != SessionDescription.Type.OFFER) {
            return null;
        }
        return new SessionDescriptionParser(mRemote).answer(video);
    }

    public void setLocalDescription(SessionDescription sdp) {
        mLocal = sdp;
        checkConnected();
    }

    /** False for an answer to no offer of ours. */
    public boolean setRemoteDescription(SessionDescription sdp) {
        if (sdp.type == SessionDescription.Type.ANSWER && (mLocal == null || mLocal.type != SessionDescription.Type.OFFER)) {
            return false;
        }
        mRemote = sdp;
        checkConnected();
        return true;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return mIceState != IceConnectionState.CLOSED;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return mIceState != IceConnectionState.CLOSED;
    }

    /** No media flows, so there is nothing to report. */
    public StatsReport[] getStats() {
        return new StatsReport[0];
    }

    public void close() {
        mIceState = IceConnectionState.CLOSED;
    }

    private static boolean hasVideoLine(SessionDescription sdp) {
        return sdp != null && new SessionDescriptionParser(sdp).hasVideoLine();
    }

    private void checkConnected() {
        if (mIceState == IceConnectionState.NEW && mLocal != null && mRemote != null) {
            mIceState = IceConnectionState.CONNECTED;
            mHandler.post(() -> {
                if (mIceState == IceConnectionState.CONNECTED) {
                    mObserver.onIceConnectionChange(IceConnectionState.CONNECTED);
                }
            });
        }
    }
}

package org.webrtc;

/**
 * Plain stand-in of the WebRTC media engine's PeerConnection (the maker's variant, which carries
 * the call states of its SIP signalling): no media.
 */
public class PeerConnection {

    /** The signalling step a peer connection is in; the names are the maker's, NOTIHNG included. */
    public enum CallState {
        SENDING_OFFER, SENDING_ANSWER, SENDING_REINVITE, LOCAL_HOLD, UPDATE, NOTIHNG
    }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }
}

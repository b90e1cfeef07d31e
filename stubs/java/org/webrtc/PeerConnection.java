package org.webrtc;

/**
 * Plain stand-in of the WebRTC media engine's PeerConnection: no media.
 */
public class PeerConnection {

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }
}

package org.webrtc;

/** Plain stand-in of the WebRTC media engine's factory: its options and the peer connections. */
public class PeerConnectionFactory {

    public static class Options {
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
        public boolean enableAes128Sha1_32CryptoCipher;
        public int networkIgnoreMask;
    }

    /** The ICE servers go unused: there is no network to gather candidates on. */
    public PeerConnection createPeerConnection(java.util.List<PeerConnection.IceServer> iceServers,
            PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}

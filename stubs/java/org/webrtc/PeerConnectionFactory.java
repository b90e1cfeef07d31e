package org.webrtc;

/** Plain stand-in of the WebRTC media engine's factory: only its options. */
public class PeerConnectionFactory {

    public static class Options {
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
        public boolean enableAes128Sha1_32CryptoCipher;
        public int networkIgnoreMask;
    }
}

package org.webrtc;

/**
 * Plain stand-in of the maker's WebRTC addition that carries a remote session description
 * through the SIP signalling.
 */
public class SessionDescriptionParser {

    private final SessionDescription mSdp;

    public SessionDescriptionParser(SessionDescription sdp) {
        mSdp = sdp;
    }

    public SessionDescription.Type getType() {
        return mSdp.type;
    }
}

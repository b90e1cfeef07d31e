package org.webrtc;

/**
 * Plain stand-in of the maker's WebRTC addition that carries a session description through the
 * SIP signalling: reads what the SDP text offers and writes SDP text from parameters (an audio
 * line, and a video line that is on or declined with port 0, in one direction).
 */
public class SessionDescriptionParser {

    private static int sNextSessionId = 1;

    private final SessionDescription mSdp;

    public SessionDescriptionParser(SessionDescription sdp) {
        mSdp = sdp;
    }

    /** SDP text of the given media; direction is "sendrecv", "sendonly", "recvonly" or "inactive". */
    public static synchronized SessionDescription describe(SessionDescription.Type type, boolean videoLine,
            boolean videoOn, String direction) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sNextSessionId++)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
                .append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\na=").append(direction)
                .append("\r\n");
        if (videoLine) {
            sdp.append("m=video ").append(videoOn ? 9 : 0).append(" UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000\r\na=")
                    .append(direction).append("\r\n");
        }
        return new SessionDescription(type, sdp.toString());
    }

    public SessionDescription.Type getType() {
        return mSdp.type;
    }

    public SessionDescription getSessionDescription() {
        return mSdp;
    }

    /** A video line is present, on or declined. */
    public boolean hasVideoLine() {
        return mSdp.description.contains("m=video");
    }

    /** A video line with a port: video flows. */
    public boolean hasVideo() {
        return hasVideoLine() && !mSdp.description.contains("m=video 0");
    }

    public String getDirection() {
        for (String direction : new String[] {"sendonly", "recvonly", "inactive"}) {
            if (mSdp.description.contains("a=" + direction)) {
                return direction;
            }
        }
        return "sendrecv";
    }

    /** The answer to this offer: its lines, video on only when offered and wanted, the direction mirrored. */
    public SessionDescription answer(boolean video) {
        String direction = getDirection();
        direction = direction.equals("sendonly") ? "recvonly" : direction.equals("recvonly") ? "sendonly" : direction;
        return describe(SessionDescription.Type.ANSWER, hasVideoLine(), video && hasVideo(), direction);
    }
}

package org.webrtc;

/** Plain stand-in of the WebRTC media engine's ICE candidate (the app only hands them on). */
public class IceCandidate {
}

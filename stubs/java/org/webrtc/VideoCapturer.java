package org.webrtc;

/** Plain stand-in of the WebRTC media engine's video source: captures nothing. */
public interface VideoCapturer {
}

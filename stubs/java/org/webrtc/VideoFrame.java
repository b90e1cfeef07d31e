package org.webrtc;

/** Plain stand-in of the WebRTC media engine's video frame (no media flows, so none is made). */
public class VideoFrame {
}

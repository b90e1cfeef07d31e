package org.webrtc;

/** Plain stand-in of the WebRTC media engine's frame consumer. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}

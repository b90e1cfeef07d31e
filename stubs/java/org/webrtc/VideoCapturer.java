package org.webrtc;

/** Plain stand-in of the WebRTC media engine's video source: captures nothing. */
public interface VideoCapturer {

    default void startCapture(int width, int height, int framerate) {
    }

    default void stopCapture() {
    }

    default void changeCaptureFormat(int width, int height, int framerate) {
    }
}

package org.webrtc;

/** Plain stand-in of the WebRTC media engine's camera source: captures nothing. */
public interface CameraVideoCapturer extends VideoCapturer {

    interface CameraEventsHandler {
    }

    /** Turns to the next camera. */
    default void switchCamera() {
    }
}

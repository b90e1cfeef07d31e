package org.webrtc;

/** Plain stand-in of the WebRTC media engine's camera list. */
public interface CameraEnumerator {

    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    /** A capturer for a listed camera, or null for a name that is not listed. */
    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}

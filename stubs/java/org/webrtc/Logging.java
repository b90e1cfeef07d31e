package org.webrtc;

/** Plain stand-in of the WebRTC media engine's logger, over android.util.Log. */
public class Logging {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}

package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

/** Plain stand-in of the WebRTC media engine's screen source: captures nothing. */
public class ScreenCapturerAndroid implements VideoCapturer {

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
            MediaProjection.Callback mediaProjectionCallback) {
    }
}

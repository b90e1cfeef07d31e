package org.webrtc;

/** Plain stand-in of the WebRTC media engine's EGL holder: no GL; its context is a handle only. */
public class EglBase {

    public interface Context {
    }

    private final Context mContext = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return mContext;
    }
}

package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plain stand-in of the WebRTC media engine's video view: a plain View. No media flows, so it
 * draws no frames and reports none; it mirrors itself.
 */
public class SurfaceViewRenderer extends View implements VideoSink {

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
    }

    public void release() {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1f : 1f);
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}

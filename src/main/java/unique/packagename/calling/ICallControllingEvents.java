package unique.packagename.calling;

import com.voipswitch.contacts.Contact;
import com.voipswitch.sip.SipUri;

import org.webrtc.RendererCommon;

/**
 * What the call screen's controls ask of the activity that hosts them (CallActivity): answer,
 * hang up, audio, hold, video, more calls, chat and DTMF.
 */
public interface ICallControllingEvents {

    void onCallAccept(int callId, boolean withVideo);

    void onCallHangUp(int callId);

    /** Hangs up the call, then makes another call the active one. */
    void onCallHangUpAndChangeActive(int callId);

    boolean isSpeakerOn();

    void changeSpeaker();

    void setMicrophoneMute(boolean mute);

    boolean isMicrophoneMute();

    /** Toggles hold of the active call and returns the new hold state. */
    boolean onCallInitHold();

    void initEnableVideo(boolean enable);

    void onCameraSwitch();

    void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);

    /** The capture format the quality slider chose. */
    void onCaptureFormatChange(int width, int height, int framerate);

    void mergeCalls();

    void addCall();

    void initTransferring(int callId);

    void openChat();

    void onChatEnter(SipUri uri, Contact contact);

    void switchCall();

    void sendDTMF(String digits);
}

package unique.packagename.calling;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.voipswitch.sip.SipUri;

/**
 * The call's audio over the platform AudioManager: mode and focus (restored on close), speaker,
 * mute, ring and ringback tones, and music on hold while the far end holds the call.
 */
public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE, EARPIECE
    }

    public enum AudioMode {
        ACTIVE, RINGING, DIALING, STOP
    }

    public interface OnAudioDeviceStateChanged {
        void onSpeakerChanged(boolean speakerOn);
    }

    // there is no music file: a tone stands in for the music on hold
    private static final int MUSIC_ON_HOLD_TONE = ToneGenerator.TONE_CDMA_PIP;
    // while ringing: a second of vibration, a second of pause, repeated
    private static final long[] RING_VIBRATION = {0, 1000, 1000};

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final Vibrator mVibrator;
    private final OnAudioDeviceStateChanged mListener;
    private boolean mInited;
    private int mSavedMode;
    private boolean mSavedSpeakerOn;
    private boolean mSavedMicrophoneMute;
    private boolean mPlayMusicOnHold = true;
    private boolean mRemoteHold;
    private Ringtone mRingtone;
    private ToneGenerator mToneGenerator;

    public static AppRTCAudioManager create(Context context, OnAudioDeviceStateChanged listener) {
        return new AppRTCAudioManager(context, listener);
    }

    private AppRTCAudioManager(Context context, OnAudioDeviceStateChanged listener) {
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mListener = listener;
    }

    /** Takes the audio and sets the speaker; called again, it keeps the state saved the first time. */
    public void init(Context context, boolean speakerOn) {
        if (!mInited) {
            mInited = true;
            mSavedMode = mAudioManager.getMode();
            mSavedSpeakerOn = mAudioManager.isSpeakerphoneOn();
            mSavedMicrophoneMute = mAudioManager.isMicrophoneMute();
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            setMicrophoneMute(false);
        }
        setSpeaker(speakerOn);
    }

    public void close(Context context) {
        stopTones();
        mRemoteHold = false;
        if (mInited) {
            mInited = false;
            mAudioManager.setSpeakerphoneOn(mSavedSpeakerOn);
            mAudioManager.setMicrophoneMute(mSavedMicrophoneMute);
            mAudioManager.setMode(mSavedMode);
            mAudioManager.abandonAudioFocus(null);
        }
    }

    public void setMicrophoneMute(boolean mute) {
        mAudioManager.setMicrophoneMute(mute);
    }

    public boolean isMicrophoneMute() {
        return mAudioManager.isMicrophoneMute();
    }

    public boolean isSpeakerOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    public void changeSpeaker() {
        setSpeaker(!isSpeakerOn());
    }

    public void setAudioDevice(AudioDevice device) {
        setSpeaker(device == AudioDevice.SPEAKER_PHONE);
    }

    private void setSpeaker(boolean on) {
        if (on != isSpeakerOn()) {
            mAudioManager.setSpeakerphoneOn(on);
            mListener.onSpeakerChanged(on);
        }
    }

    /**
     * RINGING rings (a call-waiting tone beside another call), DIALING plays the ringback tone.
     * With ACTIVE the caller passes multiCall as "not held by the far end": false plays the
     * music on hold, if allowed. sipUri is the call's address, or null; the tones are the same
     * for every address.
     */
    public void setAudioMode(AudioMode audioMode, boolean multiCall, SipUri sipUri) {
        stopTones();
        mRemoteHold = audioMode == AudioMode.ACTIVE && !multiCall;
        if (audioMode == AudioMode.RINGING && !multiCall) {
            // the call tone and vibration chosen in the notification settings; an empty tone is silent
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            String tone = settings.getString("custom_notifications_call_tone",
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
            mRingtone = TextUtils.isEmpty(tone) ? null : RingtoneManager.getRingtone(mContext, Uri.parse(tone));
            if (mRingtone != null) {
                mRingtone.play();
            }
            if (!"off".equals(settings.getString("custom_notifications_call_vibration", "default"))) {
                mVibrator.vibrate(RING_VIBRATION, 0);
            }
        } else if (audioMode == AudioMode.RINGING) {
            startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
        } else if (audioMode == AudioMode.DIALING) {
            startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } else if (mRemoteHold && mPlayMusicOnHold) {
            startTone(MUSIC_ON_HOLD_TONE);
        }
    }

    /** Forbidden while a phone call holds this one. */
    public void setPlayMusicOnHold(boolean playMusicOnHold) {
        mPlayMusicOnHold = playMusicOnHold;
        if (mRemoteHold) {
            stopTones();
            if (playMusicOnHold) {
                startTone(MUSIC_ON_HOLD_TONE);
            }
        }
    }

    private void startTone(int tone) {
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
        mToneGenerator.startTone(tone);
    }

    private void stopTones() {
        mVibrator.cancel();
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }
}

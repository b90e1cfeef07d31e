/*
 * start registers a receiver for headset connection changes and routes by the headset's current
 * state; each later broadcast routes again, and stop unregisters and turns routing off. Calls to
 * start and stop must pair: a second start, or a stop without start, does nothing. route applies a
 * change only when the wanted state differs from the last one applied.
 */
package unique.packagename.calling;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/** While started, routes the call audio to a connected Bluetooth headset (SCO), speaker off. */
public class AppRTCBluetoothManager {

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final AppRTCAudioManager mCallAudio;
    private boolean mStarted;
    /**
     * The route last applied; false until a headset is found connected.
     */
    private boolean mScoOn;

    private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any state other than connected, including a missing extra read as -1, counts as no
            // headset.
            route(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED);
        }
    };

    /** callAudio may be null: then only the route changes. */
    public AppRTCBluetoothManager(Context context, AppRTCAudioManager callAudio) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mCallAudio = callAudio;
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            mContext.registerReceiver(mHeadsetReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // No adapter or a disabled one routes false, which changes nothing because mScoOn
            // starts false.
            route(adapter != null && adapter.isEnabled() && adapter.getProfileConnectionState(
                    BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
        }
    }

    public void stop() {
        if (mStarted) {
            mStarted = false;
            mContext.unregisterReceiver(mHeadsetReceiver);
            route(false);
        }
    }

    private void route(boolean headset) {
        // Repeated broadcasts with the same state return here, so SCO is not started or stopped
        // twice.
        if (headset == mScoOn) {
            return;
        }
        mScoOn = headset;
        if (headset && mCallAudio != null) {
            // Choosing the earpiece turns the speaker off; the listener hears of it only if the
            // speaker was on. Turning the headset off does not turn the speaker back on.
            mCallAudio.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
        }
        if (headset) {
            mAudioManager.startBluetoothSco();
        } else {
            mAudioManager.stopBluetoothSco();
        }
        mAudioManager.setBluetoothScoOn(headset);
    }
}

/*
 * An outgoing call sets up audio twice: first audio-only, then with video once connected. The
 * second init must keep the call's mode and the mute set in between. close() must put back the
 * speakerphone the device had before the call, with the microphone unmuted and the mode normal.
 */
package unique.packagename.calling;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppRTCAudioManagerTest {

    @Test
    public void secondInitKeepsTheCallStateAndCloseRestoresTheStateBeforeTheCall() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager platform = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The speaker is on before the call, so its restore at close can be seen.
        platform.setSpeakerphoneOn(true);
        List<Boolean> speakerChanges = new ArrayList<>();
        AppRTCAudioManager audio = AppRTCAudioManager.create(context, speakerChanges::add);

        // an outgoing call: set up audio-only, muted while ringing, then connected as video
        audio.init(context, false);
        audio.setMicrophoneMute(true);
        audio.init(context, true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, platform.getMode());
        assertTrue(audio.isMicrophoneMute());
        // The listener hears speaker off for the audio-only init, then on for the video init.
        assertEquals(Arrays.asList(false, true), speakerChanges);

        audio.close(context);
        assertEquals(AudioManager.MODE_NORMAL, platform.getMode());
        assertTrue(platform.isSpeakerphoneOn());
        assertFalse(platform.isMicrophoneMute());
    }
}

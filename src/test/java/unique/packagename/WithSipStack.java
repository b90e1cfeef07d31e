package unique.packagename;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Map;

import stubserver.EventsEndpoints;
import unique.packagename.service.pjsip.PJSIPException;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.service.pjsip.SipStackStarter;

import static org.robolectric.Shadows.shadowOf;

/**
 * A device with a front camera and the call permissions granted, the web API stand-in server,
 * and the SIP stack started for the stored account "alice"; the stack stand-in is the far end.
 */
public abstract class WithSipStack extends WithWebApiServer {

    protected Application mApp;

    @Before
    public void startSipStack() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(front)).set(CameraCharacteristics.LENS_FACING,
                CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) mApp.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", front);
        storeCredentials("alice");
        SipStackStarter.start(mApp);
        settle();
    }

    @After
    public void releaseSipStack() throws PJSIPException {
        PJSIPManager.release();
    }

    /** Lets the stack's events reach the app, and the app's answers reach the stack, until both are quiet. */
    protected static void settle() {
        for (int i = 0; i < 5; i++) {
            PJSIPWrapper.awaitEvents();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A text from the far end to alice: the SIP server keeps it, unread, in her history, and the stack delivers it. */
    protected static void receiveText(String from, String name, String body) {
        Map<String, Object> text = historyEvent(from, System.currentTimeMillis(), name, body);
        text.put("is_new", 1);
        EventsEndpoints.of(sServer).addEvent("alice", text);
        PJSIPWrapper.incomingMessage("\"" + name + "\" <sip:" + from + "@127.0.0.1>", "sip:alice@127.0.0.1", body,
                "text/plain");
        settle();
    }
}

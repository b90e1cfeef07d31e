package unique.packagename.registration.signup.action;

import com.voipswitch.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.Collections;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/**
 * Asks the web API for the delivery state of the activation SMS this device asked for, and hands
 * it to the callback (on the calling thread).
 */
public class RegistrationSmsStateChecker {

    private static final String WS_SMS_STATE_LINK = "/smsstate.ashx";
    /** The state when the web API could not be asked or did not answer with a state. */
    private static final int STATE_UNKNOWN = -1;

    private final IRegistrationSmsStateChecker mCallback;

    public RegistrationSmsStateChecker(IRegistrationSmsStateChecker callback) {
        mCallback = callback;
    }

    public void check(String deviceId) {
        List<NameValuePair> parameters = Collections.singletonList(new BasicNameValuePair("udid", deviceId));
        int code = STATE_UNKNOWN;
        try {
            String response = new FastPostHttp().request(parameters,
                    VippieApplication.getWAServersProvider().createUri(WS_SMS_STATE_LINK));
            code = Integer.parseInt(response.trim());
        } catch (Exception e) {
            Log.e("RegistrationSmsStateChecker: no SMS state", e);
        }
        mCallback.onSmsState(WS_SMS_STATE_LINK, new RegistrationSmsState(code));
    }

    /** The delivery state as the web API's code (0: delivered). */
    public static class RegistrationSmsState {

        public final int code;

        RegistrationSmsState(int code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return "RegistrationSmsState " + code;
        }
    }
}

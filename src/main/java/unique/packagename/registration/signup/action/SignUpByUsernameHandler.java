/*
 * Runs username registration and username login against the web service on background threads, and
 * turns each reply into callbacks on the state provider. Each request posts form pairs and
 * replaces a failed or empty reply with "001". Registration replies are always read as numeric
 * codes. A login reply longer than three characters is parsed as JSON credentials, and a shorter
 * one is read as a code. A successful login then fetches the user profile before onAccount is
 * called, and onStart and the code callbacks run on the worker thread.
 */
package unique.packagename.registration.signup.action;

import android.content.Context;

import com.voipswitch.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.StringUtils;

public class SignUpByUsernameHandler {
    /**
     * Reply codes from the service: 201 and 408 to 410 are handled for registration, and 400, 406,
     * 445 and 451 are handled for login.
     */
    private static final int REGISTRATION_WAITING_FOR_ACTIVATION = 201;
    private static final int REGISTRATION_VIPPIE_ID_USED = 408;
    private static final int REGISTRATION_EMAIL_USED = 409;
    private static final int REGISTRATION_WRONG_EMAIL = 410;
    private static final int REGISTRATION_NOT_ACTIVATED = 445;
    private static final int REGISTRATION_TOO_MANY_DEVICES = 451;
    private static final int REGISTRATION_BAD_DATA = 400;
    private static final int REGISTRATION_INVALID_LOGIN = 406;
    /**
     * Paths that createUri resolves against the current server, one for each request kind.
     */
    private String WS_REGISTER_VIPPIE_ID = "/register.ashx";
    private String WS_LOGIN_VIPPIE_ID = "/otel/auth";
    private Context mContext;
    private ISignUpByUsernameStateProvider stateProvider;

    public SignUpByUsernameHandler(Context context, ISignUpByUsernameStateProvider stateProvider) {
        mContext = context;
        this.stateProvider = stateProvider;
    }

    /**
     * Starts a new thread on every call, so callers must not expect any callback before this
     * returns. The user, password and email fields of registrationParameters are posted, and both
     * arguments are handed on unchanged to the code handler.
     */
    public void register(final RegistrationParameters registrationParameters, final RegistrationNumber registrationNumber) {
        new Thread() {
            @Override
            public void run() {
                List<NameValuePair> params = createRegistrationParameters(registrationParameters.user, registrationParameters.password,
                        registrationParameters.email);
                Log.d("SignUpByNumberHandler: id registration");
                stateProvider.onStart();
                FastPostHttp request = new FastPostHttp();
                String response;
                try {
                    // A thrown exception or an empty reply becomes "001". That parses to 1, so the
                    // result is onConnectionError rather than onUnknownError.
                    response = request.request(params, VippieApplication.getWAServersProvider().createUri(WS_REGISTER_VIPPIE_ID));
                    if (StringUtils
                            .isNullOrEmpty(response)) {
                        response = handleResponseAsError();
                    }
                }
                catch (Exception e) {
                    Log.e("Error sending registration by id request ", e);
                    response = handleResponseAsError();
                }

                handleCreateResponseAsCode(response, registrationParameters, registrationNumber);
            }
        }.start();
    }

    /**
     * Parses the reply as a decimal integer. Text that does not parse leaves code at 0, which
     * falls to the default branch and onUnknownError. For example, "409" calls onUsedEmail with
     * the submitted email, and onEnd follows every branch.
     */
    protected void handleCreateResponseAsCode(String response, RegistrationParameters registrationParameters, RegistrationNumber number) {
        int code = 0;
        try {
            code = Integer.parseInt(response);
            Log.d("RegistrationActivityId: register response code " + response);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        switch (code) {
            case 1:
                stateProvider.onConnectionError();
                break;
            case REGISTRATION_WRONG_EMAIL:
                stateProvider.onWrongEmail(registrationParameters.email);
                break;
            case REGISTRATION_WAITING_FOR_ACTIVATION:
                stateProvider.onWaitingForActivation(registrationParameters, number);
                break;
            case REGISTRATION_VIPPIE_ID_USED:
                stateProvider.onUsedVippieId(registrationParameters.user);
                break;
            case REGISTRATION_EMAIL_USED:
                stateProvider.onUsedEmail(registrationParameters.email);
                break;
            default:
                stateProvider.onUnknownError();
                break;
        }
        stateProvider.onEnd();
    }

    /**
     * Returns "001" as the connection-error code. Its three characters also keep it on the numeric
     * path of the login length check, which needs more than three to try JSON.
     */
    private String handleResponseAsError() {
        return new String("001");
    }


    /**
     * Builds the five form fields in this order: a fixed platform value, the username, the
     * password, the email, and a request code constant taken from SignUpByNumberHandler.
     */
    protected List<NameValuePair> createRegistrationParameters(final String login, final String password, final String email) {
        final List<NameValuePair> result = new ArrayList<NameValuePair>(5);
        result.add(new BasicNameValuePair("os", "and"));
        result.add(new BasicNameValuePair("un", login));
        result.add(new BasicNameValuePair("up", password));
        result.add(new BasicNameValuePair("em", email));
        result.add(new BasicNameValuePair("code", SignUpByNumberHandler.REGISTRATION_CREATE_EMAIL));
        return result;
    }

    /**
     * Uses the same thread, fallback and onStart pattern as register, but posts only the username
     * and password, to the auth path.
     */
    public void loginWithVippieIdFP(final Context context, final String vippieId, final String pass, final
    RegistrationNumber registrationNumber) {
        new Thread() {
            @Override
            public void run()
            {
                List<NameValuePair> params = createloginParameters(vippieId, pass);
                Log.d("SignUpByNumberHandler: id login");

                stateProvider.onStart();

                FastPostHttp request = new FastPostHttp();
                String response;
                try {
                    response = request.request(params, VippieApplication.getWAServersProvider().createUri(WS_LOGIN_VIPPIE_ID));
                    if (StringUtils
                            .isNullOrEmpty(response)) {
                        response = handleResponseAsError();
                    }
                }
                catch (Exception e) {
                    Log.e("Error sending login by id request ", e);
                    response = handleResponseAsError();
                }

                // The reply kind is chosen by length. For example, "451" has three characters and
                // so goes to the code handler and onTooManyDevices, while any JSON object text is
                // longer and goes to the JSON handler.
                if (response.length() > 3) {
                    handleLoginResponseAsJson(context, response, vippieId, pass, registrationNumber);
                } else {
                    handleLoginResponseAsCode(response, vippieId, pass, registrationNumber);
                }
            }
        }.start();
    }

    /**
     * Expects an object with "on-net" and "off-net" entries, each holding "l" and "p". A missing
     * key or non-JSON text is reported as an unknown error. onEnd always follows.
     */
    protected void handleLoginResponseAsJson(Context context, String response, String vippieId, String pass, RegistrationNumber number) {
        try {
            JSONObject jObject = new JSONObject(response);
            JSONObject onNet = jObject.getJSONObject("on-net");
            String onnetSipLogin = onNet.getString("l");
            String onnetSipPassword = onNet.getString("p");

            JSONObject offNet = jObject.getJSONObject("off-net");
            String offnetSipLogin = offNet.getString("l");
            String offnetSipPassword = offNet.getString("p");

            // Only the on-net pair is checked for empty strings; the off-net values are passed on
            // as read, even when they are empty.
            if (!"".equals(onnetSipLogin) && !"".equals(onnetSipPassword)) {
                // onAccount is not called here but from the profile listener, because it needs the
                // phone number from the downloaded profile.
                downloadProfile(context, onnetSipLogin, onnetSipPassword, number, offnetSipLogin, offnetSipPassword);
            } else {
                stateProvider.onWrongUserPass();
            }
        } catch (JSONException e) {
            Log.d("Registration Activity login id: error or not a JsonObject", e);
            stateProvider.onUnknownError();
        }
        stateProvider.onEnd();
    }

    /**
     * Uses the same parsing as registration: text that does not parse gives 0 and onUnknownError.
     * Both 400 and 406 map to onWrongUserPass, and onEnd follows every branch.
     */
    protected void handleLoginResponseAsCode(String response, String vippieId, String pass, RegistrationNumber number) {
        int code = 0;
        try {
            code = Integer.parseInt(response);
            Log.d("RegistrationActivityId: register response code " + response);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        switch (code) {
            case 1:
                stateProvider.onConnectionError();
                break;
            case REGISTRATION_BAD_DATA:
            case REGISTRATION_INVALID_LOGIN:
                stateProvider.onWrongUserPass();
                break;
            case REGISTRATION_NOT_ACTIVATED:
                stateProvider.onNotActivated();
                break;
            case REGISTRATION_TOO_MANY_DEVICES:
                stateProvider.onTooManyDevices();
                break;
            default:
                stateProvider.onUnknownError();
                break;
        }
        stateProvider.onEnd();
    }

    /**
     * Uses the same "un" and "up" keys as registration, without the platform, email and code
     * fields.
     */
    protected List<NameValuePair> createloginParameters(final String login, final String password) {
        final List<NameValuePair> result = new ArrayList<NameValuePair>(2);
        result.add(new BasicNameValuePair("un", login));
        result.add(new BasicNameValuePair("up", password));
        return result;
    }


    /**
     * Fetches the profile with the on-net SIP credentials and passes true as the last flag. The
     * result is delivered to a MyProfileDownloadedListener that carries the rest of the login
     * data.
     */
    private void downloadProfile(final Context context, String login,
                                 String password, RegistrationNumber number, String offnetSipLogin, String offnetSipPassword) {
        UserProfileProvider.fetchMyProfileIfNeeded(context, login, password, new MyProfileDownloadedListener(login, password, number, offnetSipLogin, offnetSipPassword), true);
    }

    /**
     * Keeps the credentials from the login reply until the profile arrives, then reports them
     * along with the profile's phone through onAccount. A profile failure is reported as
     * onUnknownError. As an inner class it uses the enclosing handler's stateProvider.
     */
    class MyProfileDownloadedListener implements UserProfileProvider.OnProfileListener {
        private final String sipLogin;
        private final String sipPassword;
        private RegistrationNumber registrationNumber;
        private final String offnetSipLogin;
        private final String offnetSipPassword;

        public MyProfileDownloadedListener(final String sipLogin
                , final String sipPassword, final RegistrationNumber number, final String offnetSipLogin, final String offnetSipPassword
        ) {
            super();
            this.sipLogin = sipLogin;
            this.sipPassword = sipPassword;
            this.registrationNumber = number;
            this.offnetSipLogin = offnetSipLogin;
            this.offnetSipPassword = offnetSipPassword;
        }

        @Override
        public void onProfileDownloaded(final IUserProfile profile) {
            stateProvider.onAccount(sipLogin, sipPassword, profile.getPhone(), registrationNumber, offnetSipLogin, offnetSipPassword);
        }

        @Override
        public void onProfileError() {
            stateProvider.onUnknownError();
        }
    }
}

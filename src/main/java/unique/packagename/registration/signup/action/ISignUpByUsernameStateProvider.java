/*
 * Callbacks through which a username sign-up or login reports each outcome to its caller: a start
 * and end around the request, the activation states, a taken or rejected username or email, the
 * device limit, and the account details on success. onConnectionError and onUnknownError are not
 * declared here, so they come from IBaseRegistrationProvider.
 */
package unique.packagename.registration.signup.action;

import unique.packagename.registration.IBaseRegistrationProvider;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

public interface ISignUpByUsernameStateProvider extends IBaseRegistrationProvider {
    void onNotActivated();

    void onWaitingForActivation(RegistrationParameters registrationParameters, RegistrationNumber registrationNumber);

    void onUsedVippieId(String user);

    void onUsedEmail(String email);

    void onWrongEmail(String email);

    /**
     * Receives both the on-net and the off-net SIP credential pairs, together with the phone that
     * the handler reads from the downloaded user profile.
     */
    void onAccount(String sipLogin, String sipPassword, String phone, RegistrationNumber registrationNumber,
                   String offnetSipLogin, String offnetSipPassword);

    void onWrongUserPass();

    void onTooManyDevices();

    void onStart();

    void onEnd();
}

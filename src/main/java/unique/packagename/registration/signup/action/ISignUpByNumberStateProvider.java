/*
 * Lists the outcomes a phone-number sign-up can reach on top of the shared failures: SMS and
 * call-back progress, number and code errors, feedback, the two registration steps, and the
 * activated or existing account with its credentials.
 */
package unique.packagename.registration.signup.action;

import unique.packagename.registration.IBaseRegistrationProvider;
import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * Callbacks of the sign-up by phone number. SignUpByNumberHandler calls most of them from its
 * worker threads.
 */
public interface ISignUpByNumberStateProvider extends IBaseRegistrationProvider {

    /**
     * The flag is a boxed Boolean, so it may be null as well as true or false.
     */
    void onSmsState(Boolean isSmsSent, RegistrationNumber registrationNumber);

    void onSmsPending(RegistrationNumber registrationNumber);

    void onNoAccountForNumber(RegistrationNumber registrationNumber);

    void onCallbackUsed(RegistrationNumber registrationNumber);

    void onCallbackStarted();

    void onBlacklistedNumberSmsSentError(RegistrationNumber registrationNumber);

    void onApiErrorSmsSentError();

    void onAlreadyExistNumberError();

    void onAlreadyAssignedNumberError();

    void onTooManyAuthorizationAttempts();

    void onWrongAuthorizationCode();

    void onFeedbackSent(boolean success);

    void onWrongNumberSmsSentError();

    void onTooManySmsRequests(RegistrationNumber registrationNumber);

    void onRegistrationStepOneResponse();

    void onRedistrationStepTwoResponse();

    void onAccountAlreadyExists(String login, String password, RegistrationNumber registrationNumber);

    void onAccountActivationError();

    /**
     * Gives the login and password of the activated account together with the number it was
     * registered for.
     */
    void onAccountActivated(String login, String password, RegistrationNumber registrationNumber);
}

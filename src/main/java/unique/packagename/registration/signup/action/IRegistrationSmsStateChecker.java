package unique.packagename.registration.signup.action;

/**
 * Receives the delivery state of the activation SMS.
 */
public interface IRegistrationSmsStateChecker {

    void onSmsState(String source, RegistrationSmsStateChecker.RegistrationSmsState state);
}

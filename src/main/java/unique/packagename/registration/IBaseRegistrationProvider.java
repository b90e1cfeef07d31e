package unique.packagename.registration;

/**
 * The failures every registration flow reports to its screen.
 */
public interface IBaseRegistrationProvider {

    void onConnectionError();

    void onUnknownError();

    void seServerInternalError();

    void onBadlyDeactivatedAccount();
}

package unique.packagename.service.pjsip;

/**
 * A SIP stack call that the stack refused or that cannot be made.
 */
public class PJSIPException extends Exception {

    public PJSIPException(String message) {
        super(message);
    }
}

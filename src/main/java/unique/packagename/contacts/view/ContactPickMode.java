package unique.packagename.contacts.view;

/**
 * What a contact picker offers.
 */
public enum ContactPickMode {
    /** Every phone: app users' and plain phone numbers. */
    PICK_PHONE_NUMBER,
    /** Plain phone numbers only. */
    PICK_ONLY_PHONE_NUMBER
}

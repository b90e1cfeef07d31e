package unique.packagename.contacts;

import android.content.Intent;

import unique.packagename.R;
import unique.packagename.contacts.view.ContactPickMode;

/**
 * What the contacts screen is opened for (its title) and which phones it lists; both travel in
 * its intent.
 */
public enum ContactMode {
    /** Pick the friend who recommended the app. */
    PICK_PHONE_NUMBER_FOR_TELL(R.string.tell_who_invites),
    /** Pick a number to invite by SMS. */
    PICK_PHONE_NUMBER_FOR_TELL_SMS(R.string.tell_pick_sms);

    private static final String EXTRA_MODE = "contacts.mode";
    private static final String EXTRA_TYPE_FILTER = "contacts.typeFilter";

    final int mTitle;

    ContactMode(int title) {
        mTitle = title;
    }

    /** 1: every phone, app users' and plain numbers; 2: plain phone numbers only. */
    public static void setTypeFilter(Intent intent, int typeFilter) {
        intent.putExtra(EXTRA_TYPE_FILTER, typeFilter);
    }

    public static void setMode(ContactMode mode, Intent intent) {
        intent.putExtra(EXTRA_MODE, mode);
    }

    static ContactMode getMode(Intent intent) {
        return (ContactMode) intent.getSerializableExtra(EXTRA_MODE);
    }

    static ContactPickMode getPickMode(Intent intent) {
        return intent.getIntExtra(EXTRA_TYPE_FILTER, 1) == 2 ? ContactPickMode.PICK_ONLY_PHONE_NUMBER
                : ContactPickMode.PICK_PHONE_NUMBER;
    }
}

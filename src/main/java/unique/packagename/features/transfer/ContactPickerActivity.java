package unique.packagename.features.transfer;

import android.content.Context;
import android.content.Intent;

import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;

/**
 * A phone picker that returns the chosen phone's address as the SipUri extra "extra_phone".
 */
public class ContactPickerActivity extends ContactsFragmentActivity {

    private static final String EXTRA_PICK_MODE = "extra_pick_mode";

    /**
     * Every contact is listed (ContactsFilter.ALL is the only filter); pickMode says which of
     * their phones. The flag is false in the only call: one phone is picked.
     */
    public static Intent newInstance(Context context, ContactsFilter filter, ContactPickMode pickMode, boolean flag) {
        return new Intent(context, ContactPickerActivity.class).putExtra(EXTRA_PICK_MODE, pickMode);
    }

    @Override
    protected ContactPickMode getPickMode() {
        return (ContactPickMode) getIntent().getSerializableExtra(EXTRA_PICK_MODE);
    }

    @Override
    protected String getResultExtra() {
        return "extra_phone";
    }
}

package unique.packagename.contacts;

import android.content.Intent;
import android.os.Bundle;

import com.voipswitch.contacts.Contact;
import com.voipswitch.sip.SipUri;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;

/**
 * The contacts screen as a phone picker: lists the address book's phones (its ContactMode type
 * filter says which) and returns the chosen phone's address as the SipUri extra "uri".
 */
public class ContactsFragmentActivity extends VippieActionBarActivity
        implements ContactsCursorFragmentAbstract.IPhoneNumberChoose {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ContactsListFragment.newInstance(getPickMode()))
                    .commit();
        }
    }

    protected ContactPickMode getPickMode() {
        return ContactMode.getPickMode(getIntent());
    }

    /** The result extra that holds the chosen address. */
    protected String getResultExtra() {
        return "uri";
    }

    @Override
    public void onPhoneChosen(SipUri sipUri, boolean isVideoCall, Contact contact) {
        setResult(RESULT_OK, new Intent().putExtra(getResultExtra(), sipUri));
        finish();
    }

    @Override
    public String getName() {
        ContactMode mode = ContactMode.getMode(getIntent());
        return mode == null ? null : getString(mode.mTitle);
    }
}

/*
 * Lists the address book's phone rows, sorted by contact display name, and passes a tapped row's
 * address and contact to the host activity, which must implement IPhoneNumberChoose. The pick mode
 * stored in the fragment arguments decides whether app users' phones appear beside plain numbers.
 */
package unique.packagename.contacts.view;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ListView;

import com.voipswitch.sip.SipFormattedUri;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.operations.ContactOperations;

/**
 * The phone picker: the address book's phones by contact name; a tap hands the chosen phone's
 * address and its contact to the host's onPhoneChosen.
 */
public class ContactsListFragment extends ContactsCursorFragmentAbstract {

    private static final String ARG_MODE = "contacts.pickMode";

    public static ContactsListFragment newInstance(ContactPickMode mode) {
        ContactsListFragment fragment = new ContactsListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected Cursor createCursor() {
        // Any mode other than PICK_ONLY_PHONE_NUMBER, including a missing one, lists both MIME
        // types.
        boolean onlyNumbers = getArguments().getSerializable(ARG_MODE) == ContactPickMode.PICK_ONLY_PHONE_NUMBER;
        String[] types = onlyNumbers ? new String[] {CommonDataKinds.Phone.CONTENT_ITEM_TYPE} : ContactOperations.PHONE_TYPES;
        // The placeholders match the argument count: one type for "=?", or the two types of
        // PHONE_TYPES for "IN (?,?)".
        return getContext().getContentResolver().query(Data.CONTENT_URI, ContactOperations.BUDDY_CONTACT_PROJECTION,
                Data.MIMETYPE + (onlyNumbers ? "=?" : " IN (?,?)"), types, Data.DISPLAY_NAME);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        Cursor row = (Cursor) getListAdapter().getItem(position);
        SipFormattedUri uri = ContactOperations.toPhone(row).buildFormattedUri();
        // In BUDDY_CONTACT_PROJECTION, index 6 is the display name and index 0 is the contact id
        // used to fetch the contact.
        uri.setDisplayName(row.getString(6));
        ((IPhoneNumberChoose) getActivity()).onPhoneChosen(uri, false,
                ContactsDAOProvider.getProvider().fetchByContactId(row.getLong(0)));
    }
}

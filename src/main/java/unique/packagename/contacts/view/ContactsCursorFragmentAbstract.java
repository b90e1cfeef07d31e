package unique.packagename.contacts.view;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Data;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import com.voipswitch.contacts.Contact;
import com.voipswitch.sip.SipUri;

import unique.packagename.R;

/**
 * A list of the address book's rows (a contact's name and number each) over a cursor.
 */
public abstract class ContactsCursorFragmentAbstract extends ListFragment {

    /** The host of a phone picker hears which phone was chosen. */
    public interface IPhoneNumberChoose {
        void onPhoneChosen(SipUri sipUri, boolean isVideoCall, Contact contact);
    }

    /** The rows to list, with their _id, display name and number (data1). */
    protected abstract Cursor createCursor();

    /** The list is shown over another screen (e.g. the call's), so it has a background of its own. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.color.white);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_2, createCursor(),
                new String[] {Data.DISPLAY_NAME, Data.DATA1}, new int[] {android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    public void onDestroyView() {
        ((CursorAdapter) getListAdapter()).changeCursor(null);
        super.onDestroyView();
    }
}

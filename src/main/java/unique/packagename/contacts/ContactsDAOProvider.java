package unique.packagename.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.voipswitch.contacts.Contact;
import com.voipswitch.contacts.Phone;
import com.voipswitch.sip.SipFormattedUri;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.util.VersionManager;

/**
 * Finds contacts in the address book (the platform's contacts provider): a contact with its
 * display name and its phones, plain and buddy (see ContactOperations). Null when none is found.
 */
public class ContactsDAOProvider {

    private static final ContactsDAOProvider sProvider = new ContactsDAOProvider();

    public static ContactsDAOProvider getProvider() {
        return sProvider;
    }

    private static ContentResolver resolver() {
        return VippieApplication.getContext().getContentResolver();
    }

    /** The contact of an address: an app user's by login, a phone number's by number. */
    public Contact fetchBySipUri(SipFormattedUri uri) {
        return fetchByPhoneNumber(uri.getUser(), !uri.isExternal());
    }

    /**
     * The contact with a buddy phone of that number or login; unless onlyBuddies, also the one
     * with a plain phone of that number. A number matches whatever "+", spaces, dashes or
     * leading 00 it is stored with.
     */
    public Contact fetchByPhoneNumber(String number, boolean onlyBuddies) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        String selection = Data.MIMETYPE + "=?";
        String[] args = {VersionManager.APP_PHONE_URI_ITEM_TYPE};
        if (!onlyBuddies) {
            selection += " OR " + Data.MIMETYPE + "=?";
            args = new String[] {args[0], CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
        }
        Cursor cursor = resolver().query(Data.CONTENT_URI,
                new String[] {Data.CONTACT_ID, Data.DATA1, ContactOperations.BUDDY_LOGIN}, selection, args, null);
        if (cursor == null) {
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                if (plain(number).equals(plain(cursor.getString(1))) || number.equals(cursor.getString(2))) {
                    return fetchByContactId(cursor.getLong(0));
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    private static String plain(String number) {
        return number == null ? null : number.replaceAll("[+ -]", "").replaceFirst("^00", "");
    }

    public Contact fetchByContactId(long contactId) {
        Cursor cursor = resolver().query(Data.CONTENT_URI, ContactOperations.BUDDY_CONTACT_PROJECTION,
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?,?)",
                new String[] {Long.toString(contactId), ContactOperations.PHONE_TYPES[0], ContactOperations.PHONE_TYPES[1]},
                null);
        if (cursor == null) {
            return null;
        }
        try {
            String displayName = null;
            List<Phone> phones = new ArrayList<>();
            while (cursor.moveToNext()) {
                displayName = cursor.getString(6);
                phones.add(ContactOperations.toPhone(cursor));
            }
            return phones.isEmpty() ? null : new Contact(displayName, phones);
        } finally {
            cursor.close();
        }
    }
}

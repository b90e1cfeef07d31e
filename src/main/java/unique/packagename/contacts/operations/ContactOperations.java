package unique.packagename.contacts.operations;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import com.voipswitch.contacts.Phone;

import unique.packagename.util.VersionManager;

/**
 * The app's rows in the address book. Beside a contact's plain phone rows, each phone of an app
 * user (a buddy phone) is a data row of the type VersionManager.APP_PHONE_URI_ITEM_TYPE: the
 * number in data1 and the phone type in data2, as in a phone row, the user's login in data4 and
 * the user's status (e.g. "blocked") in data5.
 */
public class ContactOperations {

    public static final String BUDDY_LOGIN = Data.DATA4;
    public static final String BUDDY_STATUS = Data.DATA5;

    /**
     * A phone row (plain or buddy): the contact id, login, number, MIME type, phone type and
     * status, then the contact's display name and the row's id.
     */
    public static final String[] BUDDY_CONTACT_PROJECTION = {Data.CONTACT_ID, BUDDY_LOGIN, Data.DATA1,
            Data.MIMETYPE, Data.DATA2, BUDDY_STATUS, Data.DISPLAY_NAME, Data._ID};

    /** The MIME types of the phone rows, plain and buddy. */
    public static final String[] PHONE_TYPES = {CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            VersionManager.APP_PHONE_URI_ITEM_TYPE};

    private ContactOperations() {
    }

    /**
     * The phone of the current row over BUDDY_CONTACT_PROJECTION: a buddy phone with its login and
     * status, or a plain phone number, which is external (reached through the gateway).
     */
    public static Phone toPhone(Cursor cursor) {
        boolean buddy = VersionManager.APP_PHONE_URI_ITEM_TYPE.equals(cursor.getString(3));
        return new Phone(cursor.getString(2), buddy ? cursor.getString(1) : null, cursor.getInt(4),
                buddy ? cursor.getString(5) : null, !buddy);
    }
}

package unique.packagename.contacts.add;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;

import unique.packagename.events.data.EventData;

/**
 * Saves an event's number in the phone book through the contacts app: a new contact, or one the
 * user picks, whose edit screen then opens with the number added.
 */
public abstract class PhoneBookActionsHandler {

    protected EventData mData;

    public PhoneBookActionsHandler setData(EventData data) {
        mData = data;
        return this;
    }

    /** Opens the contacts app from the fragment, for a result that goes to handleActivityResult. */
    public abstract PhoneBookActionsHandler perform(Fragment fragment);

    public void handleActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
    }

    /** The contacts app's field that adds the number to the new or edited contact. */
    protected Intent putNumber(Intent intent) {
        return intent.putExtra(ContactsContract.Intents.Insert.PHONE, mData.getNumber());
    }

    /** Creates a new contact with the number and, when the event has one, its name. */
    public static class AddNewContactAction extends PhoneBookActionsHandler {

        static final int REQUEST_INSERT = 10;

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            fragment.startActivityForResult(putNumber(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI))
                    .putExtra(ContactsContract.Intents.Insert.NAME, mData.getDisplayName()), REQUEST_INSERT);
            return this;
        }
    }

    /** Lets the user pick a contact, then edits it with the number added. */
    public static class UpdateContactAction extends PhoneBookActionsHandler {

        static final int REQUEST_PICK = 11;

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            fragment.startActivityForResult(
                    new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_PICK);
            return this;
        }

        @Override
        public void handleActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                fragment.startActivity(putNumber(new Intent(Intent.ACTION_EDIT, data.getData())));
            }
        }
    }
}

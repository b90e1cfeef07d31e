/*
 * Tests the tell-a-friend screen. Two tests open it for a given contact and check the SMS invite,
 * which offers only the contact's phone numbers and carries a referral link for the picked one.
 * The third opens it from the home screen, waits for the server's reward text, and sets who
 * invited the user through the contacts picker, whose result is handed back by hand.
 * ContactsProvider is registered for the ContactsContract authority so that inserted rows can be
 * read back by the screens.
 */
package unique.packagename.features.tellfriend;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.providers.contacts.ContactsProvider;
import com.voipswitch.contacts.Contact;
import com.voipswitch.contacts.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.WithWebApiServer;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.auth.Authenticator;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TellFriendActivityTest extends WithWebApiServer {

    private Context mContext;

    @Before
    public void signIn() {
        mContext = RuntimeEnvironment.getApplication();
        storeCredentials("alice");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    private static Contact contact(String... numbers) {
        List<Phone> phones = new ArrayList<>();
        for (String number : numbers) {
            // Each entry, e-mail addresses included, is added as a mobile phone, which lets the
            // tests check that the screen filters out non-numbers.
            phones.add(new Phone(number, null, CommonDataKinds.Phone.TYPE_MOBILE, null, true));
        }
        return new Contact("Bob", phones);
    }

    private static TellFriendActivity open(Intent intent) {
        return Robolectric.buildActivity(TellFriendActivity.class, intent).setup().get();
    }

    @Test
    public void smsInvitePicksOneOfTheContactsNumbersAndSendsItsReferLink() {
        TellFriendActivity screen = open(TellFriendActivity.newInstance(mContext,
                contact("+48 600 100 200", "bob@example.com", "600300400")));

        screen.findViewById(R.id.tell_sms).performClick();
        ListView numbers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Of the three entries only the two numbers are listed; the e-mail address is left out.
        assertEquals(2, numbers.getCount());
        // Index 1 is the second number, "600300400".
        shadowOf(numbers).performItemClick(1);

        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The picked number is used as given in an smsto URI, and the body ends with the referral
        // link built for that same number.
        assertEquals("smsto:600300400", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith(ReferUtil.getReferLink("600300400")));
    }

    @Test
    public void aContactWithoutPhoneNumbersIsToldSo() {
        // The only entry is an e-mail address, so the SMS button shows the empty-phone toast in
        // place of a list.
        open(TellFriendActivity.newInstance(mContext, contact("bob@example.com"))).findViewById(R.id.tell_sms).performClick();

        assertEquals(mContext.getString(R.string.on_empty_phone_chosen), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServerTextsAndThePickedRecommenderAppear() throws Exception {
        ContentValues row = new ContentValues();
        // A phone data row for contact 7 is inserted directly, so the picker has a contact to list
        // and the recommender can be matched to its name.
        row.put(Data.CONTACT_ID, 7);
        row.put(Data.DISPLAY_NAME, "Carol");
        row.put(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        // stored with formatting; the server gives the recommender as digits
        row.put(Data.DATA1, "+48 600 500 400");
        mContext.getContentResolver().insert(Data.CONTENT_URI, row);
        // With an account registered, Main stays on the home screen and its tell-a-friend button
        // can be used.
        Authenticator.registerAppAccount(mContext, "alice", "secret", "secret");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_tell_friend).performClick();
        TellFriendActivity screen = open(shadowOf(main).getNextStartedActivity());

        ViewSwitcher switcher = screen.findViewById(R.id.tell_get_dolars_switcher);
        // The switcher shows child 1 once the server's texts have arrived; asserting earlier would
        // read child 0.
        waitFor(() -> switcher.getDisplayedChild() == 1);
        assertEquals("Get 30 free minutes for each friend who joins with your link",
                ((TextView) screen.findViewById(R.id.tell_url_get_dolars)).getText().toString());

        screen.findViewById(R.id.tell_who_invites).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // The picker is built from the intent the screen started and is tapped on its first row,
        // which sets its result.
        ContactsFragmentActivity picker = Robolectric.buildActivity(ContactsFragmentActivity.class, pick).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        // The picker's result code and intent are delivered to the tell screen as if the picker
        // had returned.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        TextView whoInvites = screen.findViewById(R.id.tell_who_invites_text);
        // The name "Carol" appears, which shows that the digits from the server matched the
        // formatted number stored for the contact.
        waitFor(() -> whoInvites.getText().toString().equals("You were invited by Carol"));
        // Once the recommender is set, the button can no longer be clicked.
        assertFalse(screen.findViewById(R.id.tell_who_invites).isClickable());
    }
}

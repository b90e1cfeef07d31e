/*
 * Drives the call log details screen end to end under Robolectric. Each test stores call events,
 * opens the home screen and taps a row of its call list, then builds the details activity from the
 * intent that tap started. openDetails waits in three steps before returning: for the list to hold
 * every stored call, for the details to show at least one call row, and for the rate lookup's
 * AsyncTask reply to reach the main looper. The rate for the "48" prefix is set once for the class
 * on the shared stub server, and each test signs in before storing calls.
 */
package unique.packagename.callslog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import stubserver.RatesEndpoints;
import unique.packagename.InnerActivity;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.WithWebApiServer;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.EventData;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The details of a call log entry, opened from the home screen's list of calls. */
@RunWith(RobolectricTestRunner.class)
public class CallsLogInfoFragmentTest extends WithWebApiServer {

    /**
     * One hour in milliseconds, used to place calls before and after mNoon.
     */
    private static final long HOUR = 3_600_000L;
    private Context mContext;
    /**
     * A fixed noon in the default time zone, set by signIn, so that calls at mNoon ± HOUR stay on
     * the same day and mNoon - 24 * HOUR falls on the day before, whenever the test runs.
     */
    private long mNoon;

    @BeforeClass
    public static void setRates() {
        // Runs once before the class's tests and gives the stub the call rate and SMS rate that
        // the details screen later shows for numbers starting with +48.
        RatesEndpoints.of(sServer).setRate("48", "0.0215 USD", "0.05 USD");
    }

    @Before
    public void signIn() {
        mContext = RuntimeEnvironment.getApplication();
        storeCredentials("alice");
        // An account of the Authenticator type must exist; without one the home screen starts
        // sign-up and finishes, as SignUpActivityTest checks.
        AccountManager.get(mContext).addAccountExplicitly(new Account("alice", Authenticator.ACCOUNT_TYPE), "secret", null);
        Calendar noon = Calendar.getInstance();
        // Only the fields up to seconds are set, so the milliseconds keep the current value and
        // mNoon lies within one second after noon.
        noon.set(2024, Calendar.MARCH, 12, 12, 0, 0);
        mNoon = noon.getTimeInMillis();
    }

    /**
     * Stores one call event through saveForProcessing, with the pay flag as "1" or "0" and the
     * duration in seconds in DATA1; for example, 65 seconds is later shown as "01:05".
     */
    private void storeCall(String number, String name, long timestamp, int direction, boolean pay, int seconds) {
        EventData call = new EventData(EventData.TYPE_CALL);
        call.setData(DataColumns.NUMBER, number);
        call.setData(DataColumns.DISPLAY_NAME, name);
        call.setData(DataColumns.PAY, pay ? "1" : "0");
        call.setData(DataColumns.DATA1, String.valueOf(seconds));
        call.setTimestamp(timestamp);
        call.setDirection(direction);
        call.saveForProcessing(mContext);
    }

    /** Waits until the rate check's reply (an AsyncTask's) has been handed to the screen. */
    private static void waitForRateReply() throws InterruptedException {
        // The serial executor runs tasks one at a time in queue order, so when this countdown has
        // run, every AsyncTask queued before it, the rate lookup included, has finished its
        // background work.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        // Idling the main looper then delivers the finished task's result to the screen before any
        // assertion reads it.
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the home screen, taps the call at the position and opens the details it starts. */
    private Activity openDetails(int position, int calls) throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView list = main.findViewById(R.id.main_calls);
        // The home list loads asynchronously, so the tap waits until the adapter holds all stored
        // calls and not just some of them; position indexes that list, newest call first.
        waitFor(() -> list.getAdapter().getCount() == calls);
        shadowOf(list).performItemClick(position);
        // The tap starts the details screen as a new activity, so the screen is built from the
        // recorded intent.
        Intent details = shadowOf(main).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(InnerActivity.class, details).setup().get();
        waitFor(() -> callRows(activity).getChildCount() > 0);
        waitForRateReply();
        return activity;
    }

    /**
     * Holds one row per call of the shown number and day, outgoing and incoming alike, despite the
     * id's name.
     */
    private static ViewGroup callRows(Activity activity) {
        return activity.findViewById(R.id.contact_callog_incoming);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Reads the text of the TextView with the given id found under the given view; a row view can
     * be passed to read one call entry.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void paidCallShowsNameCallsAndRateAndStartsCallOrNewContact() throws Exception {
        storeCall("+48221234567", "Anna", mNoon, EventData.DIRECTION_INCOMING, true, 65);
        storeCall("+48221234567", "Anna", mNoon + HOUR, 2, true, 5);
        storeCall("+48221234567", "Anna", mNoon - 24 * HOUR, 2, true, 30);
        storeCall("+48601000000", "Ben", mNoon - HOUR, 2, true, 10);
        // Newest first, the list is: the call at noon+1h, the incoming call at noon, the other
        // number's call at noon-1h, then the call a day earlier; position 1 is therefore the
        // incoming noon call.
        Activity activity = openDetails(1, 4);

        assertEquals("Anna", text(activity, R.id.callslog_info_name));
        // that number's calls of that day, newest first
        ViewGroup rows = callRows(activity);
        // Only the noon and noon+1h calls count: the one 24 hours earlier is on another day and
        // the noon-1h call is to another number. Direction 2 is shown as "Outgoing".
        assertEquals(2, rows.getChildCount());
        assertEquals("Outgoing", text(rows.getChildAt(0), R.id.call_entry_direction));
        assertEquals("00:05", text(rows.getChildAt(0), R.id.call_entry_duration));
        assertEquals("Incoming", text(rows.getChildAt(1), R.id.call_entry_direction));
        assertEquals("01:05", text(rows.getChildAt(1), R.id.call_entry_duration));
        // The stub's "0.0215 USD" and "0.05 USD" appear as "$0.0215" and "$0.05".
        assertEquals("$0.0215", text(activity, R.id.call_rate));
        assertEquals("$0.05", text(activity, R.id.sms_rate));
        assertEquals(View.GONE, activity.findViewById(R.id.freecall).getVisibility());

        // For a paid call, the call button starts CallActivity with the stored number and the
        // external flag set.
        activity.findViewById(R.id.int_call).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("+48221234567", call.getStringExtra(CallActivity.EXTRA_CALL_USER));
        assertTrue(call.getBooleanExtra(CallActivity.EXTRA_CALL_EXTERNAL, false));

        // Adding as a new contact starts an ACTION_INSERT prefilled with the number, and the
        // details screen finishes.
        activity.findViewById(R.id.panel_found_user_add_new).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("+48221234567", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeCallWithoutRateOffersAppCallsAndAddsToPickedContact() throws Exception {
        // A non-paid call from a user name with no display name; the screen shows the user name as
        // the name.
        storeCall("bob", null, mNoon, EventData.DIRECTION_INCOMING, false, 20);
        Activity activity = openDetails(0, 1);

        assertEquals("bob", text(activity, R.id.callslog_info_name));
        // No rate is set for this user name, so the rate text is empty; the free SMS option shows
        // and the paid call button is hidden.
        assertEquals("", text(activity, R.id.call_rate));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.freesms).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.int_call).getVisibility());
        // The free video button starts CallActivity with external false and video true.
        activity.findViewById(R.id.freevid).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("bob", call.getStringExtra(CallActivity.EXTRA_CALL_USER));
        assertFalse(call.getBooleanExtra(CallActivity.EXTRA_CALL_EXTERNAL, true));
        assertTrue(call.getBooleanExtra(CallActivity.EXTRA_CALL_VIDEO, false));

        activity.findViewById(R.id.panel_found_user_add_existing).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Picking an existing contact keeps the screen open until the pick's result arrives.
        assertFalse(activity.isFinishing());
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        // The picked contact's URI, with id 7, is delivered as a successful result of the pick
        // intent.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // The result turns into an ACTION_EDIT of that contact with the user name as the phone
        // extra, after which the screen finishes.
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(contact, edit.getData());
        assertEquals("bob", edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertTrue(activity.isFinishing());
    }
}

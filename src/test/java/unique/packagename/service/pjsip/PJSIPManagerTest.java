/*
 * Drives the app's SIP layer end to end against the PJSIPWrapper recorder, checking what gets sent
 * and what the app stores and broadcasts in return. Covered: stack start, registration and
 * re-registration after a network change; sent and received texts with the history sync and the
 * notification; presence and INFO traffic; command messages; and the services that flush pending
 * texts and rebuild threads. Three helpers read results back: the recorded outgoing requests, the
 * recorded broadcasts by action, and the stored message rows. Each test sets its scene, calls
 * settle() where it expects queued work to finish, and asserts on those views.
 */
package unique.packagename.service.pjsip;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;
import com.voipswitch.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;


import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.WithSipStack;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.TextMessageEventFactory;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.service.EventsServiceForTextMessage;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.notification.NotificationService;
import unique.packagename.service.SipServiceCallbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PJSIPManagerTest extends WithSipStack {

    /**
     * Keeps the order in which the broadcasts were recorded, so the last element is the newest
     * intent of that action.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Matches whole request strings exactly, so a REGISTER to another URI, or one with extra text,
     * is not counted.
     */
    private int count(String request) {
        int count = 0;
        for (String sent : PJSIPWrapper.sentRequests()) {
            count += sent.equals(request) ? 1 : 0;
        }
        return count;
    }

    /** The stored text messages with the number, as "text:direction:status". */
    private List<String> messages(String number) {
        List<String> rows = new ArrayList<>();
        // Filters on TYPE 2 and the number and sorts by timestamp, so in test 2 the sent "hi bob"
        // row comes before the later "hello alice" row.
        Cursor cursor = mApp.getContentResolver().query(DataColumns.CONTENT_URI, null,
                DataColumns.TYPE + "=2 AND " + DataColumns.NUMBER + "=?", new String[] {number}, DataColumns.TIMESTAMP);
        while (cursor.moveToNext()) {
            // Each row becomes "body:direction:status". In these tests the sent text shows
            // direction 2 and the received one direction 1.
            rows.add(cursor.getString(cursor.getColumnIndex(DataColumns.DATA1)) + ":"
                    + cursor.getInt(cursor.getColumnIndex(DataColumns.DIRECTION)) + ":"
                    + cursor.getInt(cursor.getColumnIndex(DataColumns.STATUS)));
        }
        cursor.close();
        return rows;
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(ConnectivityManager.class);
        // Changing the shadow's active network alone notifies no one, so the connectivity
        // broadcast below is what makes the app's receivers see the change.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
                connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    @Test
    public void theAppStartsTheStackRegistersTheStoredAccountAndRegistersAgainWhenTheNetworkReturns() throws Exception {
        // Releases the stack first, so isInited() only passes if starting Main brings the stack up
        // again.
        PJSIPManager.release();
        Authenticator.registerAppAccount(mApp, "alice", "secret", "secret");
        Robolectric.buildActivity(Main.class).setup();
        settle();
        assertTrue(PJSIPManager.isInited());
        assertEquals(200, PJSIPManager.getRegistrationStatus());
        assertEquals(1, count("REGISTER sip:alice@127.0.0.1:5060"));
        List<Intent> states = broadcasts(SipServiceCallbacks.INTENT_REGSTATE_CHANGED);
        // Only the latest registration-state broadcast has to carry 200; earlier ones may show
        // intermediate states.
        assertEquals(200, states.get(states.size() - 1).getIntExtra(SipServiceCallbacks.EXTRA_REGSTATE, 0));

        // Dropping the network and then restoring it takes the count from 1 to 2, so the pair
        // yields exactly one more REGISTER.
        setNetwork(false);
        setNetwork(true);
        assertEquals(2, count("REGISTER sip:alice@127.0.0.1:5060"));
    }

    @Test
    public void aSentTextGoesToTheServerAndAReceivedOneComesWithTheHistorySyncAndIsNotified() throws Exception {
        Authenticator.registerAppAccount(mApp, "alice", "secret", "secret");
        Account account = new Account("alice", Authenticator.ACCOUNT_TYPE);
        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.newInstance(mApp, new SipUri("bob"), null)).setup().get();
        ((EditText) chat.findViewById(R.id.messages_text)).setText("hi bob");
        chat.findViewById(R.id.messages_send).performClick();
        // The send goes out as a MESSAGE request whose text is the content type followed by the
        // typed body.
        assertTrue(PJSIPWrapper.sentRequests().contains("MESSAGE sip:bob@127.0.0.1:5060 text/plain hi bob"));
        // The row is stored as soon as the text is sent with status 1. After settle() the same row
        // reads status 0.
        assertEquals("[hi bob:2:1]", messages("bob").toString());
        settle();
        assertEquals("[hi bob:2:0]", messages("bob").toString());

        // the received text's body carries no id: it is not stored, and a sync is asked for
        receiveText("bob", "Bob", "hello alice");
        assertEquals("[hi bob:2:0]", messages("bob").toString());
        // The count is cumulative for the account and authority, so the 2 expected here includes
        // the requests made since the account was registered.
        assertEquals(2, ShadowContentResolver.getStatus(account, EventsContract.AUTHORITY).syncRequests);

        // Clearing the record makes getNextStartedService return the service started by the sync,
        // not one started earlier in the test.
        shadowOf(mApp).clearStartedServices();
        runEventsSync(account);
        assertEquals("[hi bob:2:0, hello alice:1:0]", messages("bob").toString());
        // The open chat's list already shows both rows, so the sync's new row reaches the visible
        // adapter without reopening the activity.
        assertEquals(2, ((ListView) chat.findViewById(R.id.messages_list)).getAdapter().getCount());
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The text is built from the sender's display name passed to receiveText and the message
        // body: "Bob" and "hello alice" give "Bob: hello alice".
        assertEquals("Bob: hello alice", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void presenceAndInfoReachTheStackAndTheStackEventsAreBroadcast() throws Exception {
        // Although the port given here is 0, the requests below address bob at port 5060.
        SipUri bob = new SipUri("bob", "127.0.0.1", 0, null, (String) null);
        // Both calls are expected to return 0 when the request is handed to the stack.
        assertEquals(0, PJSIPManager.publishMyPresence(1, "online"));
        assertEquals(0, PJSIPManager.subscribeForPresence(bob, true));
        PJSIPManager.sendInfo("status?", bob, "text/plain", "3");
        assertTrue(PJSIPWrapper.sentRequests().contains("PUBLISH sip:alice@127.0.0.1:5060 1 online"));
        assertTrue(PJSIPWrapper.sentRequests().contains("SUBSCRIBE sip:bob@127.0.0.1:5060"));
        assertTrue(PJSIPWrapper.sentRequests().contains("INFO sip:bob@127.0.0.1:5060 text/plain status?"));

        // Inbound stack events are injected here. Their effect is only checked after settle(),
        // through the broadcasts they cause.
        assertTrue(PJSIPWrapper.presenceNotify("sip:bob@127.0.0.1:5060", 1, "busy"));
        PJSIPWrapper.incomingInfo("sip:bob@127.0.0.1", "{\"members\":2}");
        settle();
        Intent presence = broadcasts(SipServiceCallbacks.INTENT_SIP_PRESENCE).get(0);
        assertEquals("busy", presence.getStringExtra(SipServiceCallbacks.EXTRA_STATUS_INFO));
        Intent info = broadcasts(SipServiceCallbacks.INTENT_SIP_INFO_MSG).get(0);
        assertEquals("{\"members\":2}", info.getStringExtra(SipServiceCallbacks.EXTRA_SIP_INFO_BODY));
        assertFalse(broadcasts(SipServiceCallbacks.INTENT_SIP_ACCOUNTS_MSG).isEmpty());
    }

    @Test
    public void aCommandIsNotStoredAndATextToAnUnregisteredAccountFails() {
        // A body of the form "carol:{...}" is handled as a command: nothing is stored, and the
        // JSON adds carol to the "blocked" set in the BlockedUsers preferences.
        PJSIPWrapper.incomingMessage("sip:carol@127.0.0.1", "sip:alice@127.0.0.1", "carol:{\"blocked\":\"carol\"}",
                "text/plain");
        settle();
        assertEquals("[]", messages("carol").toString());
        assertTrue(mApp.getSharedPreferences("BlockedUsers", 0).getStringSet("blocked", null).contains("carol"));

        PJSIPManager.unregister();
        settle();
        EventData text = TextMessageEventFactory.newOutgoing(new SipUri("bob"), "x?");
        // The text is saved before sending, so a stored row exists for sendMessage to update.
        text.saveForProcessing(mApp);
        // sendMessage still returns 0 while unregistered. The failure shows only in the stored
        // row, whose status ends as 2 after settle().
        assertEquals(0, PJSIPManager.sendMessage(text));
        settle();
        assertEquals("[x?:2:2]", messages("bob").toString());
    }

    @Test
    public void theServicesSendPendingTextsAndBringTheThreadsUpToDate() {
        TextMessageEventFactory.newOutgoing(new SipUri("dave"), "later").saveForProcessing(mApp);
        // The text was only saved, never sent, so this service must pick it up. After settle() its
        // status becomes 0.
        Robolectric.buildService(EventsServiceForTextMessage.class).create().startCommand(0, 1);
        settle();
        assertEquals("[later:2:0]", messages("dave").toString());

        Robolectric.buildService(EventsService.class).create().startCommand(0, 1);
        Cursor threads = mApp.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                ThreadsContract.DataColumns.PROJECTION, null, null, null);
        assertEquals(1, threads.getCount());
        threads.moveToFirst();
        // Column 1 of the thread projection holds the number, and the single thread belongs to
        // "dave".
        assertEquals("dave", threads.getString(1));
        threads.close();
    }
}

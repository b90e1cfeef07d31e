/*
 * Exercises the events sync adapter against the stub server's events endpoint. Each test seeds
 * server history and local event rows, runs a sync, and then reads back the events table, the
 * threads table and the blocked-users preference. setUp clears the adapter's static instance
 * through reflection, so the next getInstance builds a new adapter in the fresh application. A
 * class-level endpoint whose reply has no count drives the failure path. Local rows carry
 * source_id, and -1 marks a call not yet on the server.
 */
package unique.packagename.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import stubserver.EventsEndpoints;
import stubserver.WebApiServer;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.WithWebApiServer;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ThreadsEventsSyncAdapterTest extends WithWebApiServer {

    /**
     * Base timestamp; server events are spaced one second apart from it, so their order and thread
     * times are known.
     */
    private static final long T = 1_700_000_000_000L;
    private Context mContext;

    @BeforeClass
    public static void addReplyWithoutCount() {
        // An empty events list without the count field that a sync needs.
        sServer.handle("/events-nocount", exchange -> WebApiServer.reply(exchange, 200, "{\"events\":[]}"));
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // the adapter is a process-wide singleton; each test runs in a new application
        Field instance = ThreadsEventsSyncAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the receiver is null and the value set is null.
        instance.set(null, null);
    }

    /**
     * Stores the login's credentials and adds the account that onPerformSync is handed.
     */
    private Account signIn(String login) {
        storeCredentials(login);
        Account account = new Account(login, "unique.packagename.account");
        AccountManager.get(mContext).addAccountExplicitly(account, "secret", null);
        return account;
    }

    /**
     * Inserts a type 1 event at time T with the given source id, number and display name.
     */
    private void store(int sourceId, String number, String name) {
        ContentValues values = new ContentValues();
        values.put("source_id", sourceId);
        values.put("type", 1);
        values.put("number", number);
        values.put("display_name", name);
        values.put("timestamp", T);
        mContext.getContentResolver().insert(EventsContract.DataColumns.CONTENT_URI, values);
    }

    /** source_id:number:display_name of each stored event, in source id order. */
    private String storedEvents() {
        StringBuilder rows = new StringBuilder();
        // Sorted by source_id, so the unsynced -1 row comes first and server ids follow in
        // ascending order.
        try (Cursor cursor = mContext.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
                EventsContract.DataColumns.PROJECTION, null, null, "source_id")) {
            while (cursor.moveToNext()) {
                // Columns 1 to 3 of PROJECTION are read as source id, number and display name.
                rows.append(cursor.getInt(1)).append(':').append(cursor.getString(2)).append(':')
                        .append(cursor.getString(3)).append(' ');
            }
        }
        // Trimming drops the trailing space, so an empty table yields an empty string.
        return rows.toString().trim();
    }

    @Test
    public void aSyncAfterSignInMergesBothHalvesOfTheHistoryRunsItsCommandsAndMainListsThePaidCall() throws Exception {
        storeCredentials("alice");
        EventsEndpoints server = EventsEndpoints.of(sServer);
        // addEvent returns the server id, which a merged local row must take as its source_id.
        int known = server.addEvent("alice", historyEvent("100", T, "Bob Brown", null));
        int first = server.addEvent("alice", historyEvent("200", T + 1000, "Carol", null));
        int second = server.addEvent("alice", historyEvent("200", T + 2000, "Carol", null));
        // This event carries a command in place of a display name; the sync acts on it and does
        // not store it.
        server.addEvent("alice", historyEvent("300", T + 3000, null, "cmd:{\"blocked\":\"300\"}"));
        Map<String, Object> paid = historyEvent("48601222333", T + 4000, "Eve", null);
        // Marks this one as a paid call, which the home screen's call list then shows.
        paid.put("pay", 1);
        int paidId = server.addEvent("alice", paid);
        // an earlier sync stored the first event; a call made since is not on the server yet
        store(known, "100", "Bob");
        store(-1, "400", "Dan");

        // signing in asks for a sync, which Android runs
        Authenticator.registerAppAccount(mContext, "alice", "secret", "secret");
        Account account = new Account("alice", Authenticator.ACCOUNT_TYPE);
        // Registering the account asked for exactly one sync of the events authority, which
        // runEventsSync then runs.
        assertEquals(1, ShadowContentResolver.getStatus(account, EventsContract.AUTHORITY).syncRequests);
        runEventsSync(account);

        // Four rows remain. The local row for the known id takes the server's name, "Bob Brown"
        // replacing "Bob"; both "200" events and the paid one are added; the unsynced -1 row and
        // the command event are absent.
        assertEquals(known + ":100:Bob Brown " + first + ":200:Carol " + second + ":200:Carol " + paidId
                + ":48601222333:Eve", storedEvents());
        try (Cursor threads = mContext.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                ThreadsContract.DataColumns.PROJECTION, null, null, null)) {
            assertEquals(2, threads.getCount());
            threads.moveToFirst();
            // The first thread row is for "200", and its time is that of its later event, T +
            // 2000.
            assertEquals("200", threads.getString(1));
            assertEquals(T + 2000, threads.getLong(3));
        }
        // The command's payload put "300" into the blocked set of the BlockedUsers preferences.
        assertEquals(Collections.singleton("300"), mContext.getSharedPreferences("BlockedUsers", Context.MODE_PRIVATE)
                .getStringSet("blocked", null));

        // the home screen lists the paid call, newest first
        ListView calls = Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.main_calls);
        waitFor(() -> calls.getAdapter().getCount() == 4);
        // The paid call at T + 4000 is the newest event, so it is row 0.
        assertEquals("48601222333", ((TextView) calls.getAdapter().getView(0, null, calls)
                .findViewById(android.R.id.text1)).getText().toString());
    }

    private SyncResult sync(String login, String endPoint, Account account) {
        SyncResult result = new SyncResult();
        // onPerformSync is called directly with a new SyncResult each time, so the stats read
        // afterwards belong to this sync alone.
        ThreadsEventsSyncAdapter.getInstance(mContext, true, login, endPoint, false)
                .onPerformSync(account, new Bundle(), EventsContract.AUTHORITY, null, result);
        return result;
    }

    @Test
    public void syncStopsWithoutCountCountsErrorsAndSkipsLargeHistories() {
        Account account = signIn("erin");
        store(-1, "400", "Dan");

        // a reply without the count counts as an IO error; nothing is removed
        assertEquals(1, sync("erin", "/events-nocount", account).stats.numIoExceptions);
        assertEquals("-1:400:Dan", storedEvents());

        // a refused request (another login's history) counts as an IO error; nothing is removed
        assertEquals(1, sync("frank", "/events", account).stats.numIoExceptions);
        assertEquals("-1:400:Dan", storedEvents());

        // 500 events or more are not merged, yet the sync succeeds and drops the unsynced calls
        for (int i = 0; i < 500; i++) {
            // Exactly 500 events for the login, the threshold the comment above names.
            EventsEndpoints.of(sServer).addEvent("erin", historyEvent("500", T + i, "Gus", null));
        }
        assertEquals(0, sync("erin", "/events", account).stats.numIoExceptions);
        assertEquals("", storedEvents());
    }
}

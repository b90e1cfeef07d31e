package unique.packagename.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;

/**
 * The service through which Android runs {@link ThreadsEventsSyncAdapter} (res/xml/syncadapter.xml)
 * for the app's account.
 */
public class EventsSyncService extends Service {

    /** The web API path of the history download, handed to the adapter as its type. */
    private static final String EVENTS_ENDPOINT = "/events";

    /** Asks Android for a sync of the app account's events now. */
    public static void startService(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(Authenticator.ACCOUNT_TYPE);
        if (accounts.length == 0) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(accounts[0], EventsContract.AUTHORITY, extras);
    }

    /**
     * The history serves the free events and the paid (external) ones apart: each sync runs the
     * adapter for both halves.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AbstractThreadedSyncAdapter(getApplicationContext(), true) {
            @Override
            public void onPerformSync(Account account, Bundle extras, String authority,
                                      ContentProviderClient provider, SyncResult syncResult) {
                for (boolean external : new boolean[] {false, true}) {
                    ThreadsEventsSyncAdapter.getInstance(getApplicationContext(), true,
                            VippieApplication.getSettings().getUserName(), EVENTS_ENDPOINT, external)
                            .onPerformSync(account, extras, authority, provider, syncResult);
                }
            }
        }.getSyncAdapterBinder();
    }
}

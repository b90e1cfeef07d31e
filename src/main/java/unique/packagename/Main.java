/*
 * Checks for a stored account first; without one it hands over to sign-up and stops, so no views,
 * adapter or loader are set up. With one, it builds the home screen, starts the SIP stack, wires
 * the two settings buttons and runs the referral check. It then binds the calls list to an adapter
 * with no cursor yet. The loader callbacks below fill that adapter from the events store and empty
 * it again. A tap reads the tapped row into an EventData and opens the call's details in
 * InnerActivity.
 */
package unique.packagename;

import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import unique.packagename.callslog.CallsLogInfoFragment;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.EventData;
import unique.packagename.features.tellfriend.ReferUtil;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.service.pjsip.SipStackStarter;
import unique.packagename.settings.SettingsNotificationsActivity;

/**
 * The launcher: the home screen once an account is stored, else the sign-up by phone number. The
 * home screen lists the call events of the events store, newest first; a tap opens the call's
 * details.
 */
public class Main extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private SimpleCursorAdapter mCallsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // putExtras copies the launch intent's extras onto the sign-up intent, so anything the
        // launcher was started with reaches sign-up; finish and return keep the rest of onCreate
        // from running.
        if (AccountManager.get(this).getAccountsByType(Authenticator.ACCOUNT_TYPE).length == 0) {
            startActivity(SignUpActivity.newInstanceSignUpByPhoneNumber(this).putExtras(getIntent()));
            finish();
            return;
        }
        setContentView(R.layout.main);
        SipStackStarter.start(this);
        findViewById(R.id.main_notification_settings).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsNotificationsActivity.class)));
        findViewById(R.id.main_tell_friend).setOnClickListener(
                v -> startActivity(new Intent(this, TellFriendActivity.class)));
        ReferUtil.checkRefering(this);

        // The cursor starts null and comes from the loader; NUMBER goes to the first text line and
        // DISPLAY_NAME to the second; flags 0 means the adapter registers no observer of its own.
        mCallsAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[] {DataColumns.NUMBER, DataColumns.DISPLAY_NAME},
                new int[] {android.R.id.text1, android.R.id.text2}, 0);
        ListView calls = findViewById(R.id.main_calls);
        calls.setAdapter(mCallsAdapter);
        calls.setOnItemClickListener((parent, view, position, id) -> {
            // getItem returns the adapter's cursor moved to that position, so EventData reads the
            // tapped row.
            EventData call = new EventData((Cursor) mCallsAdapter.getItem(position));
            startActivity(InnerActivity.newInstance(this, CallsLogInfoFragment.newInstance(call)));
        });
        // With id 0, initLoader reuses a loader that already exists, for example after a rotation,
        // and delivers its cursor again instead of querying anew.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection, so every row under the calls URI is listed, ordered by timestamp
        // descending so the newest comes first.
        return new CursorLoader(this, EventsContract.Call.CONTENT_URI, DataColumns.PROJECTION, null, null,
                DataColumns.TIMESTAMP + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open; the loader owns and closes it.
        mCallsAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's hold on the cursor before the loader closes it.
        mCallsAdapter.swapCursor(null);
    }
}

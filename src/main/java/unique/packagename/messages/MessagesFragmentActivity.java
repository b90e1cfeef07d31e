package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.voipswitch.contacts.Contact;
import com.voipswitch.sip.SipUri;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.TextMessageEventFactory;
import unique.packagename.service.pjsip.PJSIPManager;

/**
 * The chat with one SIP address (its user: a login or a phone number): the text messages from
 * the events store, oldest first, kept up to date, and a box that sends a text. A sent text is
 * stored as the text-message factory's outgoing (pending) event, then sent as a SIP MESSAGE; the
 * stack's delivery report for its confirmation id updates it.
 */
public class MessagesFragmentActivity extends VippieActionBarActivity {

    private static final String EXTRA_URI = "messages.uri";
    private static final String EXTRA_CONTACT = "messages.contact";

    private SipUri mUri;
    private Contact mContact;
    private SimpleCursorAdapter mAdapter;

    private final ContentObserver mEventsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            mAdapter.changeCursor(queryMessages());
        }
    };

    public static Intent newInstance(Context context, SipUri uri, Contact contact) {
        return new Intent(context, MessagesFragmentActivity.class).putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_CONTACT, contact);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUri = getIntent().getParcelableExtra(EXTRA_URI);
        mContact = getIntent().getParcelableExtra(EXTRA_CONTACT);
        setContentView(R.layout.messages);

        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, queryMessages(),
                new String[] {DataColumns.DATA1, DataColumns.DIRECTION},
                new int[] {android.R.id.text1, android.R.id.text2}, 0);
        // the second line names the sender: the other side or "me"
        mAdapter.setViewBinder((view, cursor, column) -> {
            if (!DataColumns.DIRECTION.equals(cursor.getColumnName(column))) {
                return false;
            }
            ((TextView) view).setText(cursor.getInt(column) == EventData.DIRECTION_INCOMING ? getName()
                    : getString(R.string.messages_me));
            return true;
        });
        ((ListView) findViewById(R.id.messages_list)).setAdapter(mAdapter);
        // the events store reports each change on its authority
        getContentResolver().registerContentObserver(Uri.parse("content://" + EventsContract.AUTHORITY), true,
                mEventsObserver);

        final EditText text = findViewById(R.id.messages_text);
        findViewById(R.id.messages_send).setOnClickListener(v -> {
            String body = text.getText().toString();
            if (!TextUtils.isEmpty(body.trim())) {
                send(body);
                text.setText("");
            }
        });
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(mEventsObserver);
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    /** The contact's name, else the address' display name, else its user. */
    @Override
    public String getName() {
        if (mContact != null && !TextUtils.isEmpty(mContact.getDisplayName())) {
            return mContact.getDisplayName();
        }
        return TextUtils.isEmpty(mUri.getDisplayName()) ? mUri.getUser() : mUri.getDisplayName();
    }

    private Cursor queryMessages() {
        return getContentResolver().query(DataColumns.CONTENT_URI, DataColumns.PROJECTION,
                DataColumns.TYPE + "=? AND " + DataColumns.NUMBER + "=? AND " + DataColumns.DELETED + "=0",
                new String[] {Integer.toString(EventData.TYPE_MESSAGE), mUri.getUser()}, DataColumns.TIMESTAMP);
    }

    private void send(String body) {
        EventData event = TextMessageEventFactory.newOutgoing(mUri, body);
        event.saveForProcessing(this);
        if (PJSIPManager.sendMessage(event) != 0) {
            Toast.makeText(this, R.string.message_not_sent, Toast.LENGTH_SHORT).show();
        }
    }
}

package unique.packagename;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;

import com.voipswitch.contacts.Contact;
import com.voipswitch.util.Log;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.sync.ThreadsEventsSyncAdapter;
import unique.packagename.features.FeaturesManager;
import unique.packagename.notification.NotificationService;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.IWebApiServersProvider;
import unique.packagename.util.VersionManager;
import unique.packagename.util.WebApiServersProvider;

public class VippieApplication extends Application {

    private static VippieApplication sInstance;
    private static AndroidSettings sSettings;
    private static IWebApiServersProvider sWAServersProvider;
    private static FeaturesManager sFeaturesManager;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sSettings = new AndroidSettings(this);
        sWAServersProvider = new WebApiServersProvider();
        VersionManager.init(this);
        sFeaturesManager = new FeaturesManager();
        // received texts are stored by the history sync: when it ends, the unread ones are notified
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ThreadsEventsSyncAdapter.EVENTS_SYNC_FINISHED.equals(
                        intent.getStringExtra(ThreadsEventsSyncAdapter.EVENTS_SYNC_ACTION))) {
                    NotificationService.startService(context);
                }
            }
        }, new IntentFilter(ThreadsEventsSyncAdapter.EVENTS_SYNC_ACTION));
    }

    /** Which screen of the app is in the foreground (logged; the app shows no state for it). */
    public static void setApplicationForeground(boolean foreground, String screen) {
        Log.d("VippieApplication: " + screen + (foreground ? " in the foreground" : " left the foreground"));
    }

    public static Context getContext() {
        return sInstance;
    }

    public static AndroidSettings getSettings() {
        if (sSettings == null) {
            sSettings = new AndroidSettings(sInstance);
        }
        return sSettings;
    }

    /** Drops the settings object; the next getSettings() reads the stored settings anew. */
    public static void releaseSettings() {
        sSettings = null;
    }

    /** There is no push service on this device: calls reach the app through the SIP stack only. */
    public static void registerPushNotificationService() {
        Log.w("VippieApplication: no push notification service to register with");
    }

    public static IWebApiServersProvider getWAServersProvider() {
        return sWAServersProvider;
    }

    public static String getAppVersion() {
        return VersionManager.getAppVersion();
    }

    public static FeaturesManager getFeaturesManager() {
        return sFeaturesManager;
    }

    /** The name of the address book's contact with that number, else the number. */
    public static String getDisplayName(String number) {
        Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(number, false);
        return contact == null ? number : contact.getDisplayName();
    }

    /** Offers a contact's numbers (or addresses) to pick; the listener hears the index picked. */
    public static AlertDialog showContactNumbersDialog(Context context, String title, String[] items,
                                                       DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setItems(items, listener).show();
    }
}

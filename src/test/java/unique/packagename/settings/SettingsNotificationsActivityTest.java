package unique.packagename.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unique.packagename.Main;
import unique.packagename.WithWebApiServer;
import unique.packagename.R;
import unique.packagename.contacts.auth.Authenticator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationsActivityTest extends WithWebApiServer {

    private static final Uri CHIME = Uri.parse("content://media/internal/audio/media/7");
    private static final Uri BELL = Uri.parse("content://media/internal/audio/media/8");

    @Test
    public void groupChatChoicesAreSavedOnCloseAndMakeTheGroupChannel() {
        Authenticator.registerAppAccount(RuntimeEnvironment.getApplication(), "alice", "secret", "secret");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_notification_settings).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsNotificationsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsNotificationsActivity screen = Robolectric.buildActivity(SettingsNotificationsActivity.class, opened).setup().get();
        pickRingtone(screen, "custom_notifications_group_chat_tone", CHIME);
        choose(screen, "custom_notifications_group_chat_light", 2);
        choose(screen, "custom_notifications_group_chat_vibration", 1);
        choose(screen, "custom_notifications_message_light", 3);
        assertEquals("Red", summary(screen, "custom_notifications_group_chat_light"));
        assertEquals("Off", summary(screen, "custom_notifications_group_chat_vibration"));
        screen.finish();

        NotificationChannel channel = channel(screen, "globalGroups:::Groups:::1");
        assertEquals(CHIME, channel.getSound());
        assertFalse(channel.shouldVibrate());
        assertEquals("Groups", channel.getGroup());

        SettingsNotificationsActivity reopened = open();
        assertEquals("Red", summary(reopened, "custom_notifications_group_chat_light"));
        assertEquals("Off", summary(reopened, "custom_notifications_group_chat_vibration"));
        assertEquals("Green", summary(reopened, "custom_notifications_message_light"));
    }

    @Test
    public void closingAgainReplacesTheGroupChannelUnderTheNextIdWithTheNewSound() {
        SettingsNotificationsActivity screen = open();
        pickRingtone(screen, "custom_notifications_group_chat_tone", CHIME);
        screen.finish();
        screen = open();
        pickRingtone(screen, "custom_notifications_group_chat_tone", BELL);
        screen.finish();

        assertNull(screen.getSystemService(NotificationManager.class).getNotificationChannel("globalGroups:::Groups:::1"));
        assertEquals(BELL, channel(screen, "globalGroups:::Groups:::2").getSound());
    }

    private static SettingsNotificationsActivity open() {
        SettingsNotificationsActivity screen = Robolectric.buildActivity(SettingsNotificationsActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    /** Taps the preference in the screen's list, as the user does. */
    private static void click(SettingsNotificationsActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                screen.getListView().performItemClick(null, i, i);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    private static void choose(SettingsNotificationsActivity screen, String key, int entry) {
        click(screen, key);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        shadowOf(getMainLooper()).idle();
    }

    private static void pickRingtone(SettingsNotificationsActivity screen, String key, Uri ringtone) {
        click(screen, key);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
        shadowOf(getMainLooper()).idle();
    }

    private static CharSequence summary(SettingsNotificationsActivity screen, String key) {
        return screen.findPreference(key).getSummary().toString();
    }

    private static NotificationChannel channel(Activity screen, String id) {
        return screen.getSystemService(NotificationManager.class).getNotificationChannel(id);
    }
}

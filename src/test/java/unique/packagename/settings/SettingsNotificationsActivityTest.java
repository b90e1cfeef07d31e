/*
 * Drives the notification settings screen the way a user would, then checks where the choices end
 * up. Choices are made through the list dialogs and the ringtone picker, kept across reopening the
 * screen, and turned into notification channels when the screen closes. Group channels carry ids
 * of the form "globalGroups:::Groups:::n": each close after a change removes the old channel and
 * creates one under n+1. Message choices must reach the channel of a real new-message
 * notification, and the call tone must be the one played for an incoming call. The private helpers
 * at the end do the taps, picks and lookups, each idling the main looper so posted work has run
 * before the next step.
 */
package unique.packagename.settings;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.Preference;
import android.widget.ListAdapter;

import com.voipswitch.pjsipwrapper.PJSIPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.Main;
import unique.packagename.WithSipStack;
import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.notification.NotificationService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationsActivityTest extends WithSipStack {

    /**
     * Two distinct ringtone URIs, so each assertion can tell which pick reached which channel or
     * player.
     */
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
        // Entries are zero-based dialog positions. Here entry 2 of a light list shows "Red", entry
        // 1 of the vibration list shows "Off", and entry 3 of the message light list shows
        // "Green".
        choose(screen, "custom_notifications_group_chat_light", 2);
        choose(screen, "custom_notifications_group_chat_vibration", 1);
        choose(screen, "custom_notifications_message_light", 3);
        assertEquals("Red", summary(screen, "custom_notifications_group_chat_light"));
        assertEquals("Off", summary(screen, "custom_notifications_group_chat_vibration"));
        // Closing the screen is the step that writes the choices and builds the group channel; the
        // assertions below depend on it.
        screen.finish();

        // The first close in a fresh app creates id 1, and the channel belongs to the "Groups"
        // channel group.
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

        // The second close with a new sound deletes channel 1 and puts BELL on channel 2 instead
        // of changing channel 1.
        assertNull(screen.getSystemService(NotificationManager.class).getNotificationChannel("globalGroups:::Groups:::1"));
        assertEquals(BELL, channel(screen, "globalGroups:::Groups:::2").getSound());

        // the third change lands on a fresh channel too
        screen = open();
        pickRingtone(screen, "custom_notifications_group_chat_tone", CHIME);
        choose(screen, "custom_notifications_group_chat_vibration", 1);
        screen.finish();
        // By the third close, both earlier ids are gone and only id 3 exists, holding CHIME with
        // vibration off.
        assertNull(channel(screen, "globalGroups:::Groups:::1"));
        assertNull(channel(screen, "globalGroups:::Groups:::2"));
        assertEquals(CHIME, channel(screen, "globalGroups:::Groups:::3").getSound());
        assertFalse(channel(screen, "globalGroups:::Groups:::3").shouldVibrate());
    }

    @Test
    public void messageChoicesReachTheNewMessageNotificationAndCallChoicesTheRinging() throws Exception {
        SettingsNotificationsActivity screen = open();
        pickRingtone(screen, "custom_notifications_message_tone", CHIME);
        choose(screen, "custom_notifications_message_light", 2);
        choose(screen, "custom_notifications_message_vibration", 1);
        pickRingtone(screen, "custom_notifications_call_tone", BELL);
        screen.finish();

        Authenticator.registerAppAccount(mApp, "alice", "secret", "secret");
        receiveText("dave", "Dave", "there?");
        runEventsSync(new Account("alice", Authenticator.ACCOUNT_TYPE));
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        Notification shown = shadowOf(screen.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        NotificationChannel channel = channel(screen, shown.getChannelId());
        // The message channel gets id 1 of its own "globalMessage:::Chats" series. Its sound,
        // light (entry 2 gives Color.RED) and vibration match the choices made above.
        assertEquals("globalMessage:::Chats:::1", channel.getId());
        assertEquals(CHIME, channel.getSound());
        assertEquals(Color.RED, channel.getLightColor());
        assertFalse(channel.shouldVibrate());

        List<DataSource> played = new ArrayList<>();
        // Records every data source given to a MediaPlayer, so the test can check that exactly one
        // sound, BELL, was played for the ringing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        PJSIPWrapper.incomingCall("sip:bob@127.0.0.1", false);
        settle();
        // The incoming call starts CallActivity. It is built from the intent the app actually
        // started, so it sees the same extras.
        Robolectric.buildActivity(CallActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        settle();
        assertEquals(Arrays.asList(DataSource.toDataSource(mApp, BELL)), played);
        // The phone vibrates while ringing even though message vibration was set to Off, so call
        // ringing does not follow the message vibration choice.
        assertTrue(shadowOf(screen.getSystemService(Vibrator.class)).isVibrating());
    }

    private static SettingsNotificationsActivity open() {
        SettingsNotificationsActivity screen = Robolectric.buildActivity(SettingsNotificationsActivity.class).setup().get();
        // Runs the work that setup posted to the main looper before the caller reads preferences
        // or summaries.
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    /** Taps the preference in the screen's list, as the user does. */
    private static void click(SettingsNotificationsActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity against the adapter's items to find the row's position. If the
            // key's preference is not in the list, nothing is clicked.
            if (adapter.getItem(i) == preference) {
                screen.getListView().performItemClick(null, i, i);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    private static void choose(SettingsNotificationsActivity screen, String key, int entry) {
        click(screen, key);
        // The click is expected to have opened a list dialog. The latest dialog is taken as that
        // one, and its item at the given index is tapped.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        shadowOf(getMainLooper()).idle();
    }

    private static void pickRingtone(SettingsNotificationsActivity screen, String key, Uri ringtone) {
        click(screen, key);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The tap must open the system ringtone picker for a result. The code below then returns
        // RESULT_OK with the picked URI, just as the picker would.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
        shadowOf(getMainLooper()).idle();
    }

    private static CharSequence summary(SettingsNotificationsActivity screen, String key) {
        return screen.findPreference(key).getSummary().toString();
    }

    private static NotificationChannel channel(Activity screen, String id) {
        // Returns null when no channel has that id, which the replacement test relies on.
        return screen.getSystemService(NotificationManager.class).getNotificationChannel(id);
    }
}

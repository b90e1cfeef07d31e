/*
 * Rebuilds the unread-messages notification each time the service is started. It queries the
 * events store for new, undeleted incoming messages, newest first. Then it either posts a summary
 * that uses the channel settings of the global message policy, or cancels the notification. All
 * the work happens inside onStartCommand and the service stops itself afterwards, so each
 * startService call is a one-shot refresh.
 */
package unique.packagename.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.EventData;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.VibrationPreference;

/**
 * Shows the unread received text messages as one notification (how many, and the latest one),
 * or removes it when there are none.
 */
public class NotificationService extends Service {

    private static final int NOTIFICATION_ID = 6;

    public static void startService(Context context) {
        context.startService(new Intent(context, NotificationService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The projection fixes the column indexes used below: 0 is the number, 1 the display name
        // and 2 the text. Sorting newest first puts the latest message at position 0.
        Cursor unread = getContentResolver().query(DataColumns.CONTENT_URI,
                new String[] {DataColumns.NUMBER, DataColumns.DISPLAY_NAME, DataColumns.DATA1},
                DataColumns.TYPE + "=? AND " + DataColumns.DIRECTION + "=? AND " + DataColumns.IS_NEW + "=1 AND "
                        + DataColumns.DELETED + "=0",
                new String[] {String.valueOf(EventData.TYPE_MESSAGE), String.valueOf(EventData.DIRECTION_INCOMING)},
                DataColumns.TIMESTAMP + " DESC");
        if (unread != null && unread.moveToFirst()) {
            // the message policy of the notification settings: its channel, tone, light and vibration
            Policy policy = new PoliciesRepository().fetch("settings_global", 0);
            // Notification channels exist only from Android O; below it this block is skipped and
            // NotificationCompat ignores the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(policy.getmMessageNotificationId(),
                        getString(R.string.notifications_messages), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setSound(policy.getMessageRingtoneUri(), null);
                channel.enableVibration(!policy.getMessageVibrateType().equals(VibrationPreference.Type.TYPE_OFF));
                // Lights are turned on only when the policy has a colour string; an empty one
                // leaves the channel's light at its default.
                if (!TextUtils.isEmpty(policy.getMessageLightColorHexString())) {
                    channel.enableLights(true);
                    channel.setLightColor(Color.parseColor(policy.getMessageLightColorHexString()));
                }
                manager.createNotificationChannel(channel);
            }
            // The sender is shown by display name, or by the raw number when the name is null.
            // Three unread messages, the latest "hi" from an unnamed number, give a title built
            // from "3" and the text "<number>: hi".
            String from = unread.getString(1) != null ? unread.getString(1) : unread.getString(0);
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, Main.class), 0);
            manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, policy.getmMessageNotificationId())
                    .setSmallIcon(android.R.drawable.sym_action_chat)
                    .setContentTitle(getString(R.string.notification_new_messages, String.valueOf(unread.getCount())))
                    .setContentText(from + ": " + unread.getString(2))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        } else {
            // A null or empty cursor means nothing is unread, so any earlier summary is removed.
            manager.cancel(NOTIFICATION_ID);
        }
        if (unread != null) {
            unread.close();
        }
        // stopSelf(startId) stops the service only if no later start request has arrived.
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

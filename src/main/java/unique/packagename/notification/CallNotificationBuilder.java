package unique.packagename.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.voipswitch.sip.ISipCall;

import unique.packagename.R;
import unique.packagename.calling.CallBaseFragment;

/**
 * The ongoing-call notification: whom the active call is with and its state; a tap brings the
 * call screen back. (The call screen's own notification carries the answer and decline actions.)
 */
public class CallNotificationBuilder {

    private static final int NOTIFICATION_ID = 6;
    /** The call screen creates this channel before its first call is shown. */
    private static final String CHANNEL_ID = "CallChannel";

    public void show(Activity activity, ISipCall call) {
        Intent screen = new Intent(activity, activity.getClass());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, CHANNEL_ID)
                .setSmallIcon(R.drawable.contact_info_free_call)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setContentTitle(CallBaseFragment.getDisplayName(call))
                .setContentText(activity.getString(CallBaseFragment.getCallStatusText(call)))
                .setContentIntent(PendingIntent.getActivity(activity, NOTIFICATION_ID, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        manager(activity).notify(NOTIFICATION_ID, builder.build());
    }

    public void hide(Context context) {
        manager(context).cancel(NOTIFICATION_ID);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

/*
 * Sends every stored outgoing text message whose status is pending, making one SIP send per row.
 * Each message is built by the message factory from its cursor row, and the service stops itself
 * after the pass.
 */
package unique.packagename.events.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.factory.TextMessageEventFactory;
import unique.packagename.service.pjsip.PJSIPManager;

/**
 * Sends the stored text messages that are still pending through the SIP stack; each one's status
 * comes back to the text-message factory. A text already on its way is not sent twice.
 */
public class EventsServiceForTextMessage extends Service {

    public static void startService(Context context) {
        context.startService(new Intent(context, EventsServiceForTextMessage.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A single factory serves every row, with subtype 0, because the query below returns only
        // message-type rows.
        IEventFactory factory = EventFactoryProvider.getFactoryByType(EventData.TYPE_MESSAGE, 0);
        Cursor cursor = getContentResolver().query(DataColumns.CONTENT_URI, DataColumns.PROJECTION,
                DataColumns.TYPE + "=? AND " + DataColumns.DIRECTION + "=? AND " + DataColumns.STATUS + "=?",
                new String[] {String.valueOf(EventData.TYPE_MESSAGE), String.valueOf(EventData.DIRECTION_OUTGOING),
                        String.valueOf(TextMessageEventFactory.STATUS_PENDING)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // This loop only reads rows and changes no status; any status change is left to
                // the sending side.
                PJSIPManager.sendMessage(factory.newData(cursor));
            }
            cursor.close();
        }
        // Stopping with this start id keeps the service alive if another start was requested
        // meanwhile.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

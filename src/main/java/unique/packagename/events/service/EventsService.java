/*
 * Rebuilds the threads table from the stored events in one full pass on each start. It reads every
 * non-deleted event that has a number, oldest first, and keeps only the last one for each number
 * and type pair. Each of those is compared with its stored thread, and an insert or an update is
 * queued into a single batch. After the batch runs, the service stops itself.
 */
package unique.packagename.events.service;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;

import com.voipswitch.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.thread.ThreadData;

/**
 * Keeps the threads up to date with the stored events: every number and event type has a thread
 * with the time of its latest event (events stored as they arrive, unlike synced ones, come
 * without their thread).
 */
public class EventsService extends Service {

    public static void startService(Context context) {
        context.startService(new Intent(context, EventsService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keyed by "number:type", e.g. "123:2". The rows come sorted by ascending timestamp, so a
        // later put overwrites an earlier one and each key ends up holding its newest event's
        // time. LinkedHashMap keeps the keys in the order they were first seen.
        Map<String, ThreadData> latest = new LinkedHashMap<>();
        Cursor events = getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
                new String[] {EventsContract.DataColumns.NUMBER, EventsContract.DataColumns.TYPE,
                        EventsContract.DataColumns.TIMESTAMP},
                EventsContract.DataColumns.DELETED + "=0 AND " + EventsContract.DataColumns.NUMBER + " IS NOT NULL",
                null, EventsContract.DataColumns.TIMESTAMP);
        if (events != null) {
            while (events.moveToNext()) {
                latest.put(events.getString(0) + ":" + events.getInt(1), new ThreadData(events.getString(0),
                        events.getInt(1), events.getLong(2), ThreadData.Operation.INSERT_OR_UPDATE));
            }
            events.close();
        }
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (ThreadData thread : latest.values()) {
            Cursor stored = getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI,
                    ThreadsContract.DataColumns.PROJECTION,
                    ThreadsContract.DataColumns.NUMBER + "=? AND " + ThreadsContract.DataColumns.TYPE + "=?",
                    new String[] {thread.getNumber(), String.valueOf(thread.getType())}, null);
            // Only the first matching thread row is read. The cursor is closed whether or not a
            // row was found.
            ThreadData old = stored != null && stored.moveToFirst() ? new ThreadData(stored) : null;
            if (stored != null) {
                stored.close();
            }
            if (old == null) {
                batch.add(thread.getInsertOperation());
            } else if (!old.equals(thread)) {
                thread.setId(old.getId());
                batch.add(thread.getUpdateOperation());
            }
        }
        try {
            // Runs even when the batch is empty. A failure is only logged, and the service still
            // stops below.
            getContentResolver().applyBatch(EventsContract.AUTHORITY, batch);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e("EventsService: threads not updated", e);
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

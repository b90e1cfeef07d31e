/*
 * Downloads an account's events over HTTP during a sync, stores them in the events content
 * provider and keeps per-number threads up to date. onPerformSync broadcasts a start intent, calls
 * downloadEvents, marks the account's user data and then broadcasts a finish intent.
 * downloadEvents reads the event count from the first result and splits command events out of the
 * downloaded map. It merges the rest through processEvents, then runs the commands and deletes
 * unsynced rows. processEvents matches downloaded events to stored rows, first by source id and
 * then through each factory's findMatched, updates those rows, inserts the rest and then inserts
 * or updates their threads. Login, endpoint, external flag and context are static, so every
 * getInstance or constructor call replaces them for all instances.
 */
package unique.packagename.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class ThreadsEventsSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "ThreadsEventsAdapter";
    private static final int FAIL_RETRY_CONNECTION_COUNT = 3;
    /**
     * When the reported count is this value or more, downloadEvents stores none of the response's
     * events, yet still runs the command step and the unsynced-row cleanup.
     */
    private static final int EVENTS_PER_REQUEST = 500;

    /**
     * The start and finish intents both use EVENTS_SYNC_ACTION as the action and as the extra key,
     * and the extra's value names the phase. EVENTS_SYNC_FINISHED is also the account user-data
     * key written after each sync.
     */
    public static final String EVENTS_SYNC_STARTED = "ne.jp.otech.sip.EVENTS_SYNC_STARTED";
    public static final String EVENTS_SYNC_FINISHED = "ne.jp.otech.sip.EVENTS_SYNC_FINISHED";
    public static final String EVENTS_SYNC_ACTION = "ne.jp.otech.sip.EVENTS_SYNC";
    private static ThreadsEventsSyncAdapter instance;
    private static Context mContext;
    private static String mEndPoint;
    private static String mLogin;
    private static boolean mIsExternal;


    /**
     * Only the first call constructs the adapter, so autoInitialize is used only then. Later calls
     * just overwrite the shared login, endpoint, external flag and context.
     */
    public static ThreadsEventsSyncAdapter getInstance(Context context, boolean autoInitialize, String login, String endPoint, boolean isExternal) {
        if (instance == null) {
            instance = new ThreadsEventsSyncAdapter(context, autoInitialize, login, endPoint, isExternal);
        }
        else {
            setParameters(context, autoInitialize, login, endPoint, isExternal);
        }
        return instance;
    }

    private static void setParameters(Context context, boolean autoInitialize, String login, String endPoint, boolean isExternal) {
        mEndPoint = endPoint;
        mLogin = login;
        mIsExternal = isExternal;
        mContext = context;
    }

    /**
     * Because it is public and writes the static fields, calling it directly also changes the
     * parameters an existing singleton reads.
     */
    public ThreadsEventsSyncAdapter(Context context, boolean autoInitialize, String login, String endPoint, boolean isExternal) {
        super(context, autoInitialize);
        mEndPoint = endPoint;
        mLogin = login;
        mIsExternal = isExternal;
        mContext = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, final SyncResult syncResult) {

        // Without an account no broadcast is sent and no user data is written.
        if (account == null) {
            return;
        }
        Intent startedIntent = new Intent(EVENTS_SYNC_ACTION);
        startedIntent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_STARTED);
        getContext().sendBroadcast(startedIntent);
        // The download uses the login and endpoint from the latest getInstance call, not the account
        // argument.
        downloadEvents(syncResult, mLogin, mEndPoint, syncResult);
        // Written whatever the download outcome; failures show only in syncResult's stats.
        AccountManager.get(getContext()).setUserData(account, EVENTS_SYNC_FINISHED, "true");
        Intent finishedIntent = new Intent(EVENTS_SYNC_ACTION);
        finishedIntent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_FINISHED);
        getContext().sendBroadcast(finishedIntent);
    }

    /**
     * Returns null on every path; the outcome is reported only by incrementing numIoExceptions on
     * syncResult.
     */
    private String downloadEvents(SyncResult syncResult, String accountName, String endPoint, SyncResult result) {
        EventsPerThreadDownloadHttpAction action = new EventsPerThreadDownloadHttpAction(accountName, mContext, endPoint, mIsExternal);

        // Blocking request; the count comes from the response's results array and the events from
        // getObj, cast to EventDataMap.
        HttpActionResponse response = HttpRequestTask.execute(mContext, action);
        // Set after every request, before the status is checked, so a failed request sets it too.
        mContext.getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE).edit().putBoolean("EnableToSync", true).apply();
        // Starts as failed so that a non-OK status falls through to the IO-error branch.
        boolean handleEventFailed = true;
        List<EventData> commands = new ArrayList<>();
        if (response.getStatus() == HttpActionResponse.Status.OK ) {
            int eventCount = parseEventCount(response.getResults());
            // A count of -1 means the count was missing or unparsable. It counts as an IO error, and
            // returning here skips the cleanup of unsynced events.
            if (eventCount == -1) {
                syncResult.stats.numIoExceptions++;
                return null;
            }
            boolean merged = true;
            // For example, a count of 120 processes the map, while a count of 500 or 800 skips it,
            // leaves merged true and lets the sync count as successful.
            if (eventCount < EVENTS_PER_REQUEST) {
                // process all events
                EventDataMap eventDataMap = (EventDataMap) response.getObj();
                // Must run before processEvents because it deletes the commands from the map, so
                // they are not stored as ordinary events.
                commands.addAll(collectCommandsToProcess(eventDataMap));
                merged = processEvents(eventDataMap);
            }
            // An events batch that could not be applied fails the sync like a failed request.
            handleEventFailed = !merged;
        }
        if (!handleEventFailed) {
            processCommands(commands);
            // Runs only after an OK response with a usable count whose events were stored. It
            // deletes rows whose source_id is -1 and whose type is 1.
            removeUnsyncedEvents();
        }
        else {
            syncResult.stats.numIoExceptions++;
        }
        return null;
    }

    private void removeUnsyncedEvents() {
        // Remove all unsynced events while successful sync
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation.newDelete(EventsContract.DataColumns.CONTENT_URI);
        // A failure here is only logged and does not touch syncResult.
        deleteBuilder.withSelection("source_id is -1 AND type = 1", null);
        batch.add(deleteBuilder.build());
        try {
            mContext.getContentResolver().applyBatch(EventsContract.AUTHORITY, batch);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }
    }

    /**
     * Commands whose data1 contains "phones" run at once, in list order. Block commands are keyed
     * by their status string in a TreeMap and run afterwards in key order. Two block commands with
     * the same status value leave only the later one in the map, so only that one runs.
     */
    private void processCommands(List<EventData> commands) {

        Map<String, EventData> blockCommands = new TreeMap<>();
        for (EventData command : commands) {
            String data = command.getData("data1");
            if (data.contains("phones")) {
                processCommand(command);
            }
            else if (data.contains("blocked") || data.contains("unblocked")) {
                String blockStatus = null;
                try {
                    // The JSON is taken from after the first colon, so data1 "x:{"blocked":"7"}"
                    // parses to {"blocked":"7"}. If both keys are present, the unblocked value
                    // wins because it is read second.
                    JSONObject json = new JSONObject(data.substring(data.indexOf(":") + 1));
                    if (json.has("blocked")) {
                        blockStatus = json.getString("blocked");
                    }
                    if (json.has("unblocked")) {
                        blockStatus = json.getString("unblocked");
                    }
                    blockCommands.put(blockStatus, command);
                } catch (JSONException e) {
                    Log.e(TAG, "Error during processing command", e);
                }
            }
        }
        for (EventData event: blockCommands.values()) {
            processCommand(event);
        }
    }

    private void processCommand(EventData command) {
        // Command id -1 is passed as it stands; when the provider returns null the command is
        // skipped without a log.
        ICommand cmd = CommandProvider.getCommand(-1);
        if (cmd != null) {
            cmd.processCommand(mContext, command.getNumber(), command.getData("data1"));
        }
    }

    /**
     * Returns -1 for null or empty results or a non-numeric first element; {"42", ...} gives 42.
     */
    private int parseEventCount(String[] results) {
        int eventCount = -1;
        // amount of messages is on the first place
        if (results != null && results.length > 0 ) {
            try {
                eventCount = Integer.parseInt(results[0]);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Cannot parse range count", e);
                return -1;
            }
        }
        return  eventCount;
    }

    private List<EventData> collectCommandsToProcess(EventDataMap eventDataMap) {
        // The sorted copy yields commands in ascending source-id order and keeps the loop
        // independent of eventDataMap.delete.
        Map<Integer, EventData> sourceIdMap = new TreeMap<>(eventDataMap.getSourceIdMap());
        List<EventData> eventDatas = new ArrayList<>();
        for (EventData event: sourceIdMap.values()) {
            if (event.isCommand()) {
                eventDatas.add(event);
                eventDataMap.delete(event);
            }
        }
        return eventDatas;
    }

    /**
     * Returns false when the events batch could not be applied.
     */
    private boolean processEvents(EventDataMap eventDataMap) {

        // Entries are removed from this copy as they are matched to stored rows, so whatever
        // remains at the end is inserted.
        Map<Integer, EventData> sourceIdMap = new TreeMap<>(eventDataMap.getSourceIdMap());
        if (sourceIdMap.isEmpty()) {
            return true;
        }

        // Each registered processor sees the full map. sourceIdMap was copied before this, so
        // entries processors add or remove are not reflected in it.
        for (IEventProcessor processor : EventProcessorProvider.getProcessorList()) {
            processor.process(mContext, eventDataMap);
        }

        // we step one -> match all events by sourceID
        Set<Integer> sourceIds = sourceIdMap.keySet();
        // Ids are joined into the selection text; ids 5 and 9 give source_id IN (5,9).
        Cursor cursor = mContext.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "source_id IN (" + TextUtils.join(",", sourceIds) + ")", null, null);
        List<EventData> processedEvents = new ArrayList<>();

        if (cursor != null) {

            while (cursor.moveToNext()) {
                // columns 6 and 7 hold type and subtype
                IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
                // Rows whose type and subtype have no factory are skipped.
                if (factory != null) {
                    EventData data = factory.newData(cursor);
                    EventData matchedEventData = sourceIdMap.get(data.getSourceId());
                    if (matchedEventData != null) {
                        data.updateSync(matchedEventData);
                        processedEvents.add(data);
                        // Once removed, a second stored row with the same source id finds no match
                        // and is logged instead of updated.
                        sourceIdMap.remove(data.getSourceId());
                    }
                    else {
                        Log.e(TAG, "Cannot handle this event!! Fix me event for sourceId:"+data.getSourceId()+" event:"+data);
                    }
                }
            }
            cursor.close();
        }

        // all events which has sourceID are processed , rest must be process manually
        for (Iterator<EventData> dataIterator = sourceIdMap.values().iterator(); dataIterator.hasNext();) {
            EventData data = dataIterator.next();
            IEventFactory factory = EventFactoryProvider.getFactoryByType(data.getType(), data.getSubtype());
            if (factory != null) {
                List<EventData> eventDatas = factory.findMatched(mContext.getContentResolver(), data);
                if (eventDatas != null  && !eventDatas.isEmpty()) {
                    if (eventDatas.size() > 1 ) {
                        Log.e(TAG, "found "+eventDatas.size()+" events matched to "+data+". Please report this and fixme me!!");
                    }
                    for (EventData eventForUpdate : eventDatas) {
                        eventForUpdate.updateSync(data);
                        processedEvents.add(eventForUpdate);
                    }
                    dataIterator.remove(); // remove this event because it is processed
                }
            }
        }

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        for (EventData event : processedEvents) {
            batch.add(event.getContentProviderOperation());
        }

        // Keyed by number and type, so number "123" with type 2 gives "123:2". Several events for
        // the same conversation then yield one thread, with the last one seen kept.
        Map<String, ThreadData> threads = new HashMap<>();
        // from the rest of unprocessed events it must be insert to  provider
        for (EventData unproc: sourceIdMap.values()) {
            // Deleted events with no stored match are neither inserted nor given a thread.
            if (!unproc.isDeleted()) {
                ThreadData th = unproc.getThread();
                if (th != null) {
                    threads.put(unproc.getNumber() + ":" + unproc.getType(), th);
                }
                batch.add(unproc.getContentProviderOperation());
            }
        }


        // A failed batch is logged and reported to the caller. The thread pass below still runs.
        boolean applied = true;
        try {
            mContext.getContentResolver().applyBatch(EventsContract.AUTHORITY, batch);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
            applied = false;
        }

        // Threads go in a second batch, applied after the events batch.
        batch.clear();
        for (ThreadData newTh : threads.values()) {
            ThreadData th = findMatchedThread(newTh.getNumber(), newTh.getType());
            if (th == null) {
                batch.add(newTh.getInsertOperation());
            }
            else {
                // An existing thread is updated only when it differs and the new thread allows
                // INSERT_OR_UPDATE; it takes the stored row's id so the update targets that row.
                if (!th.equals(newTh) && ((ThreadData.Operation.INSERT_OR_UPDATE).equals(newTh.getAllowedOperation()))) {
                    newTh.setId(th.getId());
                    batch.add(newTh.getUpdateOperation());
                }
            }
        }

        // A failure of the thread batch is only logged and does not change the returned value.
        try {
            mContext.getContentResolver().applyBatch(EventsContract.AUTHORITY, batch);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }
        return applied;
    }

    /**
     * Returns the first thread row with this number and type, or null when there is none or the
     * query gives no cursor.
     */
    private ThreadData findMatchedThread(String number, int type) {

        Cursor cursor = mContext.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION,
                "th_number=? AND th_type=?", new String[] {number , Integer.toString(type)}, null);
        ThreadData threadData = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                threadData = new ThreadData(cursor);
            }
            cursor.close();
        }
        return threadData;
    }
}

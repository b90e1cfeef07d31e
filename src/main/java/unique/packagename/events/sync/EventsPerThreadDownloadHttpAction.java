package unique.packagename.events.sync;

import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;

import com.voipswitch.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Downloads the account's event history, thread by thread: GET {@code <endPoint>?login=<login>&external=<0|1>}
 * (external: the threads with phone numbers instead of app users). The reply is
 * {@code {"count": n, "events": [{"source_id": .., "type": .., "number": .., ...}, ...]}}, each
 * event with the events columns the server knows. The response holds the count as its first
 * result and the events of known types as an {@link EventDataMap}.
 */
public class EventsPerThreadDownloadHttpAction implements IHttpAction {

    private final String mLogin;
    private final String mEndPoint;
    private final boolean mIsExternal;

    public EventsPerThreadDownloadHttpAction(String login, Context context, String endPoint, boolean isExternal) {
        mLogin = login;
        mEndPoint = endPoint;
        mIsExternal = isExternal;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri(mEndPoint) + "?login=" + Uri.encode(mLogin)
                + "&external=" + (mIsExternal ? 1 : 0);
    }


    @Override
    public HttpActionResponse parseResponse(int statusCode, String body) {
        if (statusCode != 200) {
            return new HttpActionResponse(HttpActionResponse.Status.ERROR, null, null);
        }
        try {
            JSONObject reply = new JSONObject(body);
            String[] results = reply.has("count") ? new String[] {reply.getString("count")} : new String[0];
            EventDataMap events = new EventDataMap();
            JSONArray list = reply.optJSONArray("events");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject event = list.getJSONObject(i);
                IEventFactory factory = EventFactoryProvider.getFactoryByType(event.optInt(DataColumns.TYPE),
                        event.optInt(DataColumns.SUBTYPE));
                if (factory == null) {
                    Log.w("EventsPerThreadDownload: unknown event type " + event);
                    continue;
                }
                try (MatrixCursor cursor = toCursor(event)) {
                    events.add(factory.newData(cursor));
                }
            }
            return new HttpActionResponse(HttpActionResponse.Status.OK, results, events);
        } catch (JSONException e) {
            Log.e("EventsPerThreadDownload: bad reply", e);
            return new HttpActionResponse(HttpActionResponse.Status.ERROR, null, null);
        }
    }

    /** A one-row cursor over the events columns that the server's event holds. */
    private static MatrixCursor toCursor(JSONObject event) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : DataColumns.PROJECTION) {
            if (event.has(column) && !event.isNull(column)) {
                columns.add(column);
                values.add(event.opt(column));
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(values);
        cursor.moveToFirst();
        return cursor;
    }
}

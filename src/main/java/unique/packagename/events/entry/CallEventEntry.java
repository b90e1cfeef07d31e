/*
 * Shows one call in a list row: newView inflates the call layout, and bindView reads the cursor's
 * current events row into an EventData, then fills in the direction, the time of day and the
 * duration.
 */
package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.EventData;

/**
 * A call: its direction, its time and its duration (a call event's data1, in seconds).
 */
public class CallEventEntry extends EventEntry {

    @Override
    public View newView(Context context, ViewGroup parent) {
        // Passing the parent with attachToRoot false gives the view its layout params but leaves
        // attaching it to the list.
        return LayoutInflater.from(context).inflate(R.layout.callslog_call_entry, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The row must hold the timestamp column, which is parsed as a long for the time of day.
        EventData call = new EventData(cursor);
        ((TextView) view.findViewById(R.id.call_entry_direction)).setText(
                call.isIncoming() ? R.string.call_incoming : R.string.call_outgoing);
        ((TextView) view.findViewById(R.id.call_entry_time)).setText(
                DateFormat.getTimeFormat(context).format(Long.parseLong(call.getData(DataColumns.TIMESTAMP))));
        // Duration is in seconds; 75 becomes "01:15", and a missing value shows as empty text.
        String duration = call.getData(DataColumns.DATA1);
        ((TextView) view.findViewById(R.id.call_entry_duration)).setText(
                duration == null ? "" : DateUtils.formatElapsedTime(Long.parseLong(duration)));
    }
}

package unique.packagename.events.entry;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

/**
 * One kind of row in a list of events: makes its view and shows an event of the cursor in it.
 */
public abstract class EventEntry {

    public abstract View newView(Context context, ViewGroup parent);

    /** Shows the cursor's current event (a row over the events columns) in a view of this entry. */
    public abstract void bindView(View view, Context context, Cursor cursor);
}

/*
 * Lists events from a cursor. From each row's type and subtype columns, the entry type provider
 * picks both the view type index and the entry that creates and binds that row's view. The adapter
 * starts with no cursor, and rows appear once one is swapped in.
 */
package unique.packagename.events.view;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;

/**
 * The events of a cursor (over the events columns), each shown by the entry of its type.
 */
public class EventsAdapter extends CursorAdapter {

    private final IEntryTypeProvider mTypeProvider;

    public EventsAdapter(Context context, IEntryTypeProvider typeProvider) {
        super(context, null, 0);
        mTypeProvider = typeProvider;
    }

    @Override
    public int getViewTypeCount() {
        return mTypeProvider.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // getItem returns the cursor moved to this position, so the type and subtype read below
        // belong to that row.
        Cursor cursor = (Cursor) getItem(position);
        return mTypeProvider.getIndexOfType(type(cursor), subtype(cursor), cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return entry(cursor).newView(context, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        entry(cursor).bindView(view, context, cursor);
    }

    private EventEntry entry(Cursor cursor) {
        return mTypeProvider.getEntryByType(type(cursor), subtype(cursor));
    }

    /**
     * getColumnIndexOrThrow throws if the column is absent, so every cursor given to the adapter
     * must carry both the type and subtype columns.
     */
    private static int type(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(DataColumns.TYPE));
    }

    private static int subtype(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(DataColumns.SUBTYPE));
    }
}

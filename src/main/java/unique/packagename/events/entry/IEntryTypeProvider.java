package unique.packagename.events.entry;

import android.database.Cursor;

import java.util.Collection;

/**
 * The entries (row kinds) of a list of events, by event type.
 */
public interface IEntryTypeProvider {

    /** How the list shows its events. */
    enum ViewMode {
        COMMON
    }

    Collection<EventEntry> getEventTypeMap();

    int getViewTypeCount();

    ViewMode getViewMode();

    /** The entry of an event type (viewType: the event's subtype), or null for a type not listed. */
    EventEntry getEntryByType(Integer type, Integer viewType);

    /** The view type (0 .. getViewTypeCount() - 1) of the cursor's event, or -1 for a type not listed. */
    int getIndexOfType(Integer type, Integer viewType, Cursor cursor);
}

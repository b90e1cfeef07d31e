/*
 * Downloaded events keyed by source id. Adding an event whose source id is already present
 * replaces the earlier one, and delete removes by source id, not by identity.
 */
package unique.packagename.events.sync;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.data.EventData;

/**
 * The downloaded events, by their source (server) id.
 */
public class EventDataMap {

    private final Map<Integer, EventData> mSourceIdMap = new HashMap<>();

    public void add(EventData event) {
        mSourceIdMap.put(event.getSourceId(), event);
    }

    public void delete(EventData event) {
        mSourceIdMap.remove(event.getSourceId());
    }

    /**
     * Returns the live map itself, so changes made through it change this object.
     */
    public Map<Integer, EventData> getSourceIdMap() {
        return mSourceIdMap;
    }
}

package unique.packagename.events.factory;

import android.util.SparseArray;

import unique.packagename.events.data.EventData;

/**
 * The factory of each event type.
 */
public class EventFactoryProvider {

    private static final SparseArray<IEventFactory> FACTORIES = new SparseArray<>();

    static {
        FACTORIES.put(EventData.TYPE_CALL, new EventFactory(EventData.TYPE_CALL));
        FACTORIES.put(EventData.TYPE_MESSAGE, new EventFactory(EventData.TYPE_MESSAGE));
    }

    private EventFactoryProvider() {
    }

    /** The factory of the type (the same for each subtype), or null for an unknown type. */
    public static IEventFactory getFactoryByType(int type, int subtype) {
        return FACTORIES.get(type);
    }
}

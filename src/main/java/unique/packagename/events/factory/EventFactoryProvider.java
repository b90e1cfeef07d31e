package unique.packagename.events.factory;

import android.util.SparseArray;

import java.util.Collections;
import java.util.List;

import unique.packagename.events.data.EventData;

/**
 * The factory of each event type.
 */
public class EventFactoryProvider {

    private static final SparseArray<IEventFactory> FACTORIES = new SparseArray<>();

    static {
        FACTORIES.put(EventData.TYPE_CALL, new EventFactory(EventData.TYPE_CALL));
        FACTORIES.put(EventData.TYPE_MESSAGE, new TextMessageEventFactory());
    }

    private EventFactoryProvider() {
    }

    /** The factories of the events that arrive as SIP messages, in the order their parsers are tried. */
    public static List<IEventFactory> getSipFactoryParsers() {
        return Collections.singletonList(FACTORIES.get(EventData.TYPE_MESSAGE));
    }

    /** The factories of the events a SIP message may carry after its own event: none so far. */
    public static List<IEventFactory> getSipFactorySubParsers() {
        return Collections.emptyList();
    }

    /** The factory of the type (the same for each subtype), or null for an unknown type. */
    public static IEventFactory getFactoryByType(int type, int subtype) {
        return FACTORIES.get(type);
    }
}

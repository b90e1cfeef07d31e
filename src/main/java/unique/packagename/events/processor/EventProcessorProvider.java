package unique.packagename.events.processor;

import java.util.Collections;
import java.util.List;

/**
 * The processors every event passes before it is stored.
 */
public class EventProcessorProvider {

    private static final List<IEventProcessor> PROCESSORS =
            Collections.<IEventProcessor>singletonList(new SentEventProcessor());

    private EventProcessorProvider() {
    }

    public static List<IEventProcessor> getProcessorList() {
        return PROCESSORS;
    }
}

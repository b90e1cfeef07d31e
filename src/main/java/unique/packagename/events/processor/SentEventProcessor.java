package unique.packagename.events.processor;

import android.content.Context;

import unique.packagename.events.data.EventData;
import unique.packagename.events.sync.EventDataMap;

/**
 * An event the user sent or placed is never new (unread), whichever device it came from.
 */
public class SentEventProcessor implements IEventProcessor {

    @Override
    public void process(Context context, EventData event) {
        if (!event.isIncoming()) {
            event.setIsNew(false);
        }
    }

    @Override
    public void process(Context context, EventDataMap events) {
        for (EventData event : events.getSourceIdMap().values()) {
            process(context, event);
        }
    }
}

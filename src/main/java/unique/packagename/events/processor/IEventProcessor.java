package unique.packagename.events.processor;

import android.content.Context;

import unique.packagename.events.data.EventData;
import unique.packagename.events.sync.EventDataMap;

/**
 * Sees events before they are stored: one received event, or a downloaded batch.
 */
public interface IEventProcessor {

    void process(Context context, EventData event);

    void process(Context context, EventDataMap events);
}

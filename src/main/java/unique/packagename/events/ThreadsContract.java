package unique.packagename.events;

import android.net.Uri;

/**
 * The threads of the app's content provider: one per number and event type, with the time of
 * its latest event.
 */
public final class ThreadsContract {

    private ThreadsContract() {
    }

    public static final class DataColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(EventsContract.AUTHORITY_URI, "threads");

        public static final String ID = "_id";
        public static final String NUMBER = "th_number";
        public static final String TYPE = "th_type";
        public static final String TIMESTAMP = "th_timestamp";

        public static final String[] PROJECTION = {ID, NUMBER, TYPE, TIMESTAMP};
    }
}

package unique.packagename.events;

import android.net.Uri;

/**
 * The events store (calls, messages and the other chat events) of the app's content provider.
 */
public final class EventsContract {

    public static final String AUTHORITY = "ne.jp.otech.sip.db.provider";
    static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private EventsContract() {
    }

    /** The events table: every event, with source_id -1 until the server knows it. */
    public static final class DataColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "events");

        public static final String ID = "_id";
        public static final String SOURCE_ID = "source_id";
        public static final String NUMBER = "number";
        public static final String DISPLAY_NAME = "display_name";
        public static final String TIMESTAMP = "timestamp";
        /** The start of the event's day, as CallLog.Calls.DATE names it. */
        public static final String DATE = "date";
        public static final String TYPE = "type";
        public static final String SUBTYPE = "subtype";
        public static final String DIRECTION = "direction";
        public static final String IS_NEW = "is_new";
        public static final String PAY = "pay";
        public static final String CONF_ID = "conf_id";
        public static final String DATA1 = "data1";
        public static final String DELETED = "deleted";
        /** A sent text's delivery: 0 delivered (or not sent by us), 1 pending, 2 failed. */
        public static final String STATUS = "status";

        /** Index 6 is the type and index 7 the subtype. */
        public static final String[] PROJECTION = {ID, SOURCE_ID, NUMBER, DISPLAY_NAME, TIMESTAMP,
                DATE, TYPE, SUBTYPE, DIRECTION, IS_NEW, PAY, CONF_ID, DATA1, DELETED, STATUS};
    }

    /** The call events (type 1) that are not deleted. */
    public static final class Call {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "calls");
    }

    /** Changes of group chats, one child URI per group chat. */
    public static final class GroupChatNotification {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "gc_notification");
    }
}

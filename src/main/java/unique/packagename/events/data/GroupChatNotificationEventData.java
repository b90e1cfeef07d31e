package unique.packagename.events.data;

import android.content.Context;
import android.net.Uri;

import com.voipswitch.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.thread.params.GroupChatMemberData;

/**
 * A change of a group chat (type 3), e.g. its creation: the group chat's id is the event's number,
 * its title the display name, and its owner, members and state are kept as JSON in data1. Once
 * stored it is announced under {@link EventsContract.GroupChatNotification#CONTENT_URI}, as
 * {@code <gcId>?gc_from=<owner>}.
 */
public class GroupChatNotificationEventData extends EventData {

    public static final int TYPE_GROUP_CHAT_NOTIFICATION = 3;

    private final JSONObject mDetails = new JSONObject();

    private GroupChatNotificationEventData() {
        super(TYPE_GROUP_CHAT_NOTIFICATION);
    }

    public static JSONArray buildJSonMembers(Collection<GroupChatMemberData> members) {
        JSONArray array = new JSONArray();
        for (GroupChatMemberData member : members) {
            try {
                array.put(member.toJSon());
            } catch (JSONException e) {
                Log.w("GroupChatNotificationEventData: member left out: " + e.getMessage());
            }
        }
        return array;
    }

    /** The group chat we created. */
    public static GroupChatNotificationEventData newCreateGroupChat(String gcId, String title,
            Collection<GroupChatMemberData> members, String owner) {
        GroupChatNotificationEventData data = new GroupChatNotificationEventData();
        data.setData(DataColumns.NUMBER, gcId);
        data.setData(DataColumns.DISPLAY_NAME, title);
        data.setTimestamp(System.currentTimeMillis());
        data.setDirection(DIRECTION_OUTGOING);
        try {
            data.mDetails.put("owner", owner).put("members", buildJSonMembers(members));
        } catch (JSONException e) {
            Log.w("GroupChatNotificationEventData: " + e.getMessage());
        }
        return data;
    }

    public void setConfId(String confId) {
        setData(DataColumns.CONF_ID, confId);
    }

    public void setState(int state) {
        try {
            mDetails.put("state", state);
        } catch (JSONException e) {
            Log.w("GroupChatNotificationEventData: " + e.getMessage());
        }
    }

    /** Stores the change and announces it to the observers of its group chat. */
    public void saveAndFinishProcessing(Context context) {
        setData(DataColumns.DATA1, mDetails.toString());
        saveForProcessing(context);
        Uri uri = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon().appendPath(getNumber())
                .appendQueryParameter("gc_from", mDetails.optString("owner")).build();
        context.getContentResolver().notifyChange(uri, null);
    }
}

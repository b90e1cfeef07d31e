package unique.packagename.calling;

import android.content.Context;
import android.content.Intent;

import com.voipswitch.sip.SipUri;

import unique.packagename.util.VersionManager;

/**
 * The call screen of a group chat's conference: the call goes to the group chat's conference
 * number, the group-call prefix followed by the group chat id (a conference call).
 */
public class CallGroupChatActivity extends CallActivity {

    /** Where a call goes when no call screen runs. */
    public static Class<?> getClassInstance2() {
        return CallGroupChatActivity.class;
    }

    /** Calls the conference of the group chat gcId. */
    public static Intent newGroupChatCall(Context context, String gcId, boolean isVideoCall) {
        Intent intent = new Intent(context, CallGroupChatActivity.class);
        intent.putExtra(EXTRA_CALL_USER, VersionManager.PREFIX_GROUP_CHAT_CALL + gcId);
        intent.putExtra(EXTRA_CALL_VIDEO, isVideoCall);
        intent.putExtra(EXTRA_CALL_TYPE, 1);
        return intent;
    }

    /** The screen of an incoming conference call; the caller adds the call's extras. */
    public static Intent newIncomingGroupChatCall(Context context, SipUri uri) {
        return new Intent(context, CallGroupChatActivity.class);
    }
}

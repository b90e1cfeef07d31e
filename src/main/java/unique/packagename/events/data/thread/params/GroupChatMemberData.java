package unique.packagename.events.data.thread.params;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One member of a group chat: the login it is reached at, its name and its role ("" for a plain
 * member).
 */
public class GroupChatMemberData {

    private final String mLogin;
    private final String mName;
    private final String mRole;

    private GroupChatMemberData(String login, String name, String role) {
        mLogin = login;
        mName = name;
        mRole = role;
    }

    public static GroupChatMemberData newInstance(String login, String name, String role) {
        return new GroupChatMemberData(login, name, role);
    }

    public JSONObject toJSon() throws JSONException {
        return new JSONObject().put("login", mLogin).put("name", mName).put("role", mRole);
    }
}

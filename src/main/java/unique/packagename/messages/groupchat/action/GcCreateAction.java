/*
 * Describes the group-chat creation request for HttpRequestTask. The title and the members JSON
 * are form-encoded into the POST body, and a 200 reply is parsed into the two ids.
 */
package unique.packagename.messages.groupchat.action;

import android.net.Uri;

import com.voipswitch.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Creates a group chat: POST /groupchat/create with the form fields title and members (a JSON
 * array of {login, name, role}). The reply {@code {"conf_id": .., "gc_id": ..}} gives the
 * results conference id, group chat id.
 */
public class GcCreateAction implements IHttpAction {

    private final String mTitle;
    private final String mMembersJson;

    public GcCreateAction(String title, String membersJson) {
        mTitle = title;
        mMembersJson = membersJson;
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri("/groupchat/create");
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public byte[] getBody() {
        // Uri.encode escapes the JSON's quotes, braces and brackets and turns spaces into %20, so
        // the title "Team A" is sent as title=Team%20A.
        return ("title=" + Uri.encode(mTitle) + "&members=" + Uri.encode(mMembersJson)).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public HttpActionResponse parseResponse(int statusCode, String body) {
        // Any other status, a body that is not a JSON object, or a missing key ends in ERROR with
        // null results.
        if (statusCode == 200) {
            try {
                JSONObject reply = new JSONObject(body);
                // The order is fixed: index 0 holds conf_id and index 1 holds gc_id.
                return new HttpActionResponse(HttpActionResponse.Status.OK,
                        new String[] {reply.getString("conf_id"), reply.getString("gc_id")}, null);
            } catch (JSONException e) {
                Log.e("GcCreateAction: bad reply " + body, e);
            }
        }
        return new HttpActionResponse(HttpActionResponse.Status.ERROR, null, null);
    }
}

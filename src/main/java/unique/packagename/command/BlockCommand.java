/*
 * Parses a command from message text: the text after the first colon must be a JSON object with a
 * "blocked" or "unblocked" user. matchTo only checks that shape; processCommand adds or removes
 * that user in a string set kept in private shared preferences, so the set holds the users that
 * currently block you.
 */
package unique.packagename.command;

import android.content.Context;
import android.content.SharedPreferences;

import com.voipswitch.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * A user blocked or unblocked you: {@code <name>:{"blocked":"<user>"}} or
 * {@code <name>:{"unblocked":"<user>"}}. The users that block you are kept in the preferences
 * "BlockedUsers" under "blocked".
 */
public class BlockCommand implements ICommand {

    private static final String PREFERENCES = "BlockedUsers";
    private static final String KEY_BLOCKED = "blocked";
    private static final String KEY_UNBLOCKED = "unblocked";

    /** The JSON object after the first colon, or null. */
    private static JSONObject parse(String body) {
        // Everything before the first colon is ignored, and a body with no colon or with invalid
        // JSON yields null, so matchTo returns false.
        int colon = body.indexOf(':');
        if (colon < 0) {
            return null;
        }
        try {
            return new JSONObject(body.substring(colon + 1));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public boolean matchTo(String body) {
        JSONObject json = parse(body);
        return json != null && (json.has(KEY_BLOCKED) || json.has(KEY_UNBLOCKED));
    }

    @Override
    public void processCommand(Context context, String from, String body) {
        JSONObject json = parse(body);
        if (json == null) {
            Log.w("BlockCommand: not a command from " + from + ": " + body);
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Copied because the set from getStringSet must not be modified in place.
        Set<String> blocked = new HashSet<>(preferences.getStringSet(KEY_BLOCKED, new HashSet<String>()));
        if (json.has(KEY_BLOCKED)) {
            blocked.add(json.optString(KEY_BLOCKED));
        }
        // Removal runs after addition, so {"blocked":"a","unblocked":"a"} leaves "a" out of the
        // set.
        if (json.has(KEY_UNBLOCKED)) {
            blocked.remove(json.optString(KEY_UNBLOCKED));
        }
        preferences.edit().putStringSet(KEY_BLOCKED, blocked).apply();
    }
}

package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Stand-in of the web API's group chats, in memory: POST /groupchat/create (Basic auth; form title
 * and members, a JSON array of members each with a login) creates a group chat owned by the user
 * and replies {@code {"conf_id": .., "gc_id": ..}}; its conference is reached at the group-call
 * prefix followed by the gc_id.
 */
public class GroupChatEndpoints {

    /** One created group chat. */
    public static class GroupChat {
        public final String owner;
        public final String title;
        public final String confId;
        public final JsonArray members;

        GroupChat(String owner, String title, String confId, JsonArray members) {
            this.owner = owner;
            this.title = title;
            this.confId = confId;
            this.members = members;
        }
    }

    private static final Map<WebApiServer, GroupChatEndpoints> INSTALLED = new WeakHashMap<>();

    private final Map<String, GroupChat> mGroupChats = new LinkedHashMap<>();
    private int mLastGcId;

    public static synchronized void install(WebApiServer server) {
        GroupChatEndpoints endpoints = new GroupChatEndpoints();
        server.handle("/groupchat/create", endpoints::create);
        INSTALLED.put(server, endpoints);
    }

    public static synchronized GroupChatEndpoints of(WebApiServer server) {
        return INSTALLED.get(server);
    }

    public synchronized GroupChat getGroupChat(String gcId) {
        return mGroupChats.get(gcId);
    }

    private synchronized void create(HttpExchange exchange) throws IOException {
        String user = WebApiServer.user(exchange);
        if (user == null) {
            WebApiServer.reply(exchange, 401, "");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            WebApiServer.reply(exchange, 405, "");
            return;
        }
        Map<String, String> form = WebApiServer.readForm(exchange);
        String title = form.get("title");
        JsonArray members;
        try {
            members = new Gson().fromJson(String.valueOf(form.get("members")), JsonArray.class);
        } catch (JsonParseException e) {
            members = null;
        }
        if (title == null || title.isEmpty() || members == null || members.size() == 0 || !allHaveLogin(members)) {
            WebApiServer.reply(exchange, 400, "title and members (each with a login) are required");
            return;
        }
        String gcId = String.valueOf(++mLastGcId);
        GroupChat groupChat = new GroupChat(user, title, UUID.randomUUID().toString(), members);
        mGroupChats.put(gcId, groupChat);
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("conf_id", groupChat.confId);
        reply.put("gc_id", gcId);
        WebApiServer.reply(exchange, 200, new Gson().toJson(reply));
    }

    private static boolean allHaveLogin(JsonArray members) {
        for (JsonElement member : members) {
            if (!member.isJsonObject() || !member.getAsJsonObject().has("login")) {
                return false;
            }
        }
        return true;
    }
}

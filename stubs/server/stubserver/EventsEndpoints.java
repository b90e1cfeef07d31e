package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the web API's events history and attachment store, in memory.
 * <ul>
 * <li>GET /events?login=&lt;login&gt;&amp;external=&lt;0|1&gt; (Basic auth of that login): the
 * login's events of app users (external=0) or of phone numbers (external=1, the paid ones) as
 * {@code {"count": n, "events": [...]}}, each event with its source_id.</li>
 * <li>POST /attachment (Basic auth; multipart "r", "datafile" and optionally "thumbnail"):
 * stores the file and replies with its id.</li>
 * <li>PUT /attachment/&lt;id&gt; (Basic auth of its uploader; multipart "r"): sets the
 * attachment's recipients.</li>
 * </ul>
 */
public class EventsEndpoints {

    private static final Map<WebApiServer, EventsEndpoints> INSTALLED = new WeakHashMap<>();
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");

    private final Map<String, List<Map<String, Object>>> mEvents = new HashMap<>();
    private final Map<String, Attachment> mAttachments = new HashMap<>();
    private int mLastSourceId;

    /** One stored upload. */
    public static class Attachment {
        public final String owner;
        public final Part file;
        public final Part thumbnail;
        public String recipients;

        Attachment(String owner, String recipients, Part file, Part thumbnail) {
            this.owner = owner;
            this.recipients = recipients;
            this.file = file;
            this.thumbnail = thumbnail;
        }
    }

    /** One part of a multipart body. */
    public static class Part {
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public static synchronized EventsEndpoints install(WebApiServer server) {
        EventsEndpoints endpoints = new EventsEndpoints();
        server.handle("/events", endpoints::events);
        server.handle("/attachment", endpoints::attachment);
        INSTALLED.put(server, endpoints);
        return endpoints;
    }

    public static synchronized EventsEndpoints of(WebApiServer server) {
        return INSTALLED.get(server);
    }

    /** Records an event of the login's history (as the SIP server does); returns its source id. */
    public synchronized int addEvent(String login, Map<String, Object> event) {
        Map<String, Object> stored = new LinkedHashMap<>(event);
        stored.put("source_id", ++mLastSourceId);
        mEvents.computeIfAbsent(login, key -> new ArrayList<>()).add(stored);
        return mLastSourceId;
    }

    public synchronized Attachment getAttachment(String id) {
        return mAttachments.get(id);
    }

    private synchronized void events(HttpExchange exchange) throws IOException {
        Map<String, String> query = WebApiServer.readForm(exchange);
        String login = query.get("login");
        if (login == null || !login.equals(WebApiServer.user(exchange))) {
            WebApiServer.reply(exchange, 401, "");
            return;
        }
        boolean external = "1".equals(query.get("external"));
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> event : mEvents.getOrDefault(login, new ArrayList<>())) {
            if (external == Integer.valueOf(1).equals(event.get("pay"))) {
                events.add(event);
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("count", events.size());
        reply.put("events", events);
        WebApiServer.reply(exchange, 200, new Gson().toJson(reply));
    }

    private synchronized void attachment(HttpExchange exchange) throws IOException {
        String user = WebApiServer.user(exchange);
        if (user == null) {
            WebApiServer.reply(exchange, 401, "");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, Part> parts = readMultipart(exchange);
        Part recipients = parts.get("r");
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/attachment")) {
            if (recipients == null || parts.get("datafile") == null) {
                WebApiServer.reply(exchange, 400, "r and datafile are required");
                return;
            }
            String id = UUID.randomUUID().toString();
            mAttachments.put(id, new Attachment(user, text(recipients), parts.get("datafile"), parts.get("thumbnail")));
            WebApiServer.reply(exchange, 200, id);
        } else if ("PUT".equals(exchange.getRequestMethod()) && path.startsWith("/attachment/")) {
            Attachment attachment = mAttachments.get(path.substring("/attachment/".length()));
            if (attachment == null) {
                WebApiServer.reply(exchange, 404, "");
            } else if (!attachment.owner.equals(user)) {
                WebApiServer.reply(exchange, 403, "");
            } else if (recipients == null) {
                WebApiServer.reply(exchange, 400, "r is required");
            } else {
                attachment.recipients = text(recipients);
                WebApiServer.reply(exchange, 200, "");
            }
        } else {
            WebApiServer.reply(exchange, 405, "");
        }
    }

    private static String text(Part part) {
        return new String(part.data, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name (none for another body). */
    private static Map<String, Part> readMultipart(HttpExchange exchange) throws IOException {
        Map<String, Part> parts = new HashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return parts;
        }
        // ISO-8859-1 keeps each byte as one char, so the text can be cut and turned back into bytes
        String body = new String(WebApiServer.readBody(exchange), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        int start = body.indexOf(delimiter);
        while (start >= 0 && !body.startsWith("--", start + delimiter.length())) {
            int end = body.indexOf("\r\n" + delimiter, start + delimiter.length());
            if (end < 0) {
                break;
            }
            String part = body.substring(start + delimiter.length() + 2, end);
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, headersEnd);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type: *([^\r\n]+)").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Part(fileName.find() ? fileName.group(1) : null,
                        type.find() ? type.group(1) : null,
                        part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1)));
            }
            start = end + 2;
        }
        return parts;
    }
}

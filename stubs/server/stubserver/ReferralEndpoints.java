package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in of the web API's referrals, recommenders and provided texts, in memory:
 * <ul>
 * <li>POST /referral (Basic auth; JSON {@code referralUserName, refereeUdid, refereePhoneNumber,
 * refereeCountryCode}): records an install's referral, once a device (409 for a device already
 * reported, 400 without its id); the referrer's user name becomes the user's recommender ("un")
 * unless one is set.</li>
 * <li>GET /recommendation (Basic auth): the user's recommender {@code {"type": "pn"|"un"|"", "value": ..}}.</li>
 * <li>POST /recommendation (Basic auth; form pn=&lt;number&gt;): sets the recommender to a phone
 * number; 409 with the one already set, 400 without a number.</li>
 * <li>GET /resources?key=&amp;locale=: the text of the key in the locale ("en-US"), else in its
 * language, else in English; 404 when there is none.</li>
 * </ul>
 */
public class ReferralEndpoints {

    /** One reported install. */
    public static class Referral {
        public final String user;
        public final String referrer;
        public final String udid;
        public final String number;
        public final String countryCode;

        Referral(String user, JsonObject body) {
            this.user = user;
            this.referrer = string(body, "referralUserName");
            this.udid = string(body, "refereeUdid");
            this.number = string(body, "refereePhoneNumber");
            this.countryCode = string(body, "refereeCountryCode");
        }
    }

    private static final Map<WebApiServer, ReferralEndpoints> INSTALLED = new WeakHashMap<>();

    private final List<Referral> mReferrals = new ArrayList<>();
    private final Map<String, String[]> mRecommenders = new HashMap<>();
    private final Map<String, String> mTexts = new HashMap<>();

    private ReferralEndpoints() {
        mTexts.put("tf/en", "Get 30 free minutes for each friend who joins with your link");
        mTexts.put("tf/de", "30 Freiminuten für jeden Freund, der über Ihren Link beitritt");
    }

    public static synchronized void install(WebApiServer server) {
        ReferralEndpoints endpoints = new ReferralEndpoints();
        server.handle("/referral", endpoints::referral);
        server.handle("/recommendation", endpoints::recommendation);
        server.handle("/resources", endpoints::resources);
        INSTALLED.put(server, endpoints);
    }

    public static synchronized ReferralEndpoints of(WebApiServer server) {
        return INSTALLED.get(server);
    }

    public synchronized List<Referral> getReferrals() {
        return new ArrayList<>(mReferrals);
    }

    private static String string(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    private static boolean isPost(HttpExchange exchange) {
        return "POST".equals(exchange.getRequestMethod());
    }

    private synchronized void referral(HttpExchange exchange) throws IOException {
        String user = WebApiServer.user(exchange);
        if (user == null) {
            WebApiServer.reply(exchange, 401, "");
            return;
        }
        if (!isPost(exchange)) {
            WebApiServer.reply(exchange, 405, "");
            return;
        }
        Referral referral;
        try {
            JsonObject body = new Gson().fromJson(new String(WebApiServer.readBody(exchange), StandardCharsets.UTF_8), JsonObject.class);
            referral = new Referral(user, body == null ? new JsonObject() : body);
        } catch (JsonParseException e) {
            WebApiServer.reply(exchange, 400, "a JSON body is required");
            return;
        }
        if (referral.udid.isEmpty()) {
            WebApiServer.reply(exchange, 400, "refereeUdid is required");
            return;
        }
        for (Referral reported : mReferrals) {
            if (reported.udid.equals(referral.udid)) {
                WebApiServer.reply(exchange, 409, "the device's referral is already reported");
                return;
            }
        }
        mReferrals.add(referral);
        if (!referral.referrer.isEmpty()) {
            mRecommenders.putIfAbsent(user, new String[] {"un", referral.referrer});
        }
        WebApiServer.reply(exchange, 200, "");
    }

    private synchronized void recommendation(HttpExchange exchange) throws IOException {
        String user = WebApiServer.user(exchange);
        if (user == null) {
            WebApiServer.reply(exchange, 401, "");
            return;
        }
        String[] recommender = mRecommenders.getOrDefault(user, new String[] {"", ""});
        int status = 200;
        if (isPost(exchange)) {
            String number = WebApiServer.readForm(exchange).get("pn");
            if (number == null || number.isEmpty()) {
                WebApiServer.reply(exchange, 400, "pn is required");
                return;
            }
            if (mRecommenders.containsKey(user)) {
                status = 409;
            } else {
                recommender = new String[] {"pn", number};
                mRecommenders.put(user, recommender);
            }
        }
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("type", recommender[0]);
        reply.put("value", recommender[1]);
        WebApiServer.reply(exchange, status, new Gson().toJson(reply));
    }

    private synchronized void resources(HttpExchange exchange) throws IOException {
        Map<String, String> query = WebApiServer.readForm(exchange);
        String key = query.get("key");
        String locale = query.getOrDefault("locale", "");
        String text = mTexts.get(key + "/" + locale);
        if (text == null) {
            text = mTexts.getOrDefault(key + "/" + locale.split("-")[0], mTexts.get(key + "/en"));
        }
        if (text == null) {
            WebApiServer.reply(exchange, 404, "");
        } else {
            WebApiServer.reply(exchange, 200, text);
        }
    }
}

package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in of the web API's rates of calls and SMS to phone numbers, by destination prefix, in
 * memory.
 * <ul>
 * <li>GET /rates?login=&lt;login&gt;&amp;prefix=&lt;number or prefix&gt; (Basic auth of that
 * login): the rates of the longest known prefix that the asked one starts with (a leading "+" or
 * "00" left out) as {@code {"prefix": "int<asked>", "rate": "0.0215 USD", "sms_rate": ..}};
 * 404 when no known prefix matches.</li>
 * </ul>
 */
public class RatesEndpoints {

    private static final Map<WebApiServer, RatesEndpoints> INSTALLED = new WeakHashMap<>();

    private final Map<String, String[]> mRates = new HashMap<>();

    public static synchronized RatesEndpoints install(WebApiServer server) {
        RatesEndpoints endpoints = new RatesEndpoints();
        server.handle("/rates", endpoints::rates);
        INSTALLED.put(server, endpoints);
        return endpoints;
    }

    public static synchronized RatesEndpoints of(WebApiServer server) {
        return INSTALLED.get(server);
    }

    /** Sets the rates of a destination prefix (digits), e.g. ("48", "0.0215 USD", "0.05 USD"). */
    public synchronized void setRate(String prefix, String rate, String smsRate) {
        mRates.put(prefix, new String[] {rate, smsRate});
    }

    private synchronized void rates(HttpExchange exchange) throws IOException {
        Map<String, String> query = WebApiServer.readForm(exchange);
        String login = query.get("login");
        if (login == null || !login.equals(WebApiServer.user(exchange))) {
            WebApiServer.reply(exchange, 401, "");
            return;
        }
        String asked = query.getOrDefault("prefix", "");
        String digits = asked.startsWith("+") ? asked.substring(1) : asked.startsWith("00") ? asked.substring(2) : asked;
        for (int length = digits.length(); length > 0; length--) {
            String[] rate = mRates.get(digits.substring(0, length));
            if (rate != null) {
                Map<String, String> reply = new LinkedHashMap<>();
                reply.put("prefix", "int" + asked);
                reply.put("rate", rate[0]);
                reply.put("sms_rate", rate[1]);
                WebApiServer.reply(exchange, 200, new Gson().toJson(reply));
                return;
            }
        }
        WebApiServer.reply(exchange, 404, "");
    }
}

package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in of the web API's accounts and their registration, in memory. Replies are the codes
 * (or JSON) the app reads from the body.
 * <ul>
 * <li>POST /register.ashx, code -1 (SMS) / -2 (call) / -4 (log in by number) with os, udid, cc,
 * cn, pn: issues an activation code for the number (201 SMS sent, 202 calling), or gives a device
 * the {"l", "p"} of the number's account it activated; 421 bad number, 403 too many codes asked
 * for by the device, 427 (-4) no account for the number.</li>
 * <li>POST /register.ashx, step two (code = the activation code, p = the new password): the
 * number's account login (made at the first activation); 405 wrong code, 412 too many wrong
 * codes (the code is dropped).</li>
 * <li>POST /register.ashx, code -3 with un, up, em: a username account waiting for its
 * activation by e-mail (201); 408 username taken, 409 e-mail used, 410 bad e-mail.</li>
 * <li>POST /spn.ashx (Basic auth of an account): the same two steps put a number on that
 * account; 436 already on it, 441 another account's; step two answers 200.</li>
 * <li>POST /otel/auth with un, up: {"on-net": {"l", "p"}, "off-net": {"l", "p"}}; 400 missing,
 * 406 wrong, 445 not activated.</li>
 * <li>POST /profile with un, up: {"phone", "firstName", "lastName"}; 406 wrong.</li>
 * <li>POST /smsstate.ashx with udid: 0 when the device's SMS was delivered (at once here), 1
 * when it has none waiting.</li>
 * <li>POST /nc.ashx with pn, em, ...: keeps the "never got the SMS" report (200); 400 bad.</li>
 * </ul>
 */
public class RegistrationEndpoints {

    private static final Map<WebApiServer, RegistrationEndpoints> INSTALLED = new WeakHashMap<>();
    private static final int MAX_CODES_PER_DEVICE = 3;
    private static final int MAX_WRONG_CODES = 3;
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Activation> mActivations = new HashMap<>();
    private final Map<String, Integer> mCodesPerDevice = new HashMap<>();
    private final Map<String, String> mLastNumberOfDevice = new HashMap<>();
    private final Map<String, String> mNeverGotReports = new HashMap<>();

    private static class Account {
        final String login;
        String password;
        final String offnetLogin;
        final String offnetPassword;
        String phone = "";
        String email = "";
        String udid = "";
        boolean activated;

        Account(String login, String password, String offnetPassword) {
            this.login = login;
            this.password = password;
            this.offnetLogin = login + "-offnet";
            this.offnetPassword = offnetPassword;
        }
    }

    private static class Activation {
        final String code;
        int wrongCodes;

        Activation(String code) {
            this.code = code;
        }
    }

    public static synchronized RegistrationEndpoints install(WebApiServer server) {
        RegistrationEndpoints endpoints = new RegistrationEndpoints();
        server.handle("/register.ashx", exchange -> endpoints.register(exchange, null));
        server.handle("/spn.ashx", endpoints::updatePhone);
        server.handle("/otel/auth", endpoints::auth);
        server.handle("/profile", endpoints::profile);
        server.handle("/smsstate.ashx", endpoints::smsState);
        server.handle("/nc.ashx", endpoints::neverGot);
        INSTALLED.put(server, endpoints);
        return endpoints;
    }

    public static synchronized RegistrationEndpoints of(WebApiServer server) {
        return INSTALLED.get(server);
    }

    /** The code sent to the number by SMS or call and not used yet (what the phone receives), or null. */
    public synchronized String getIssuedCode(String number) {
        Activation activation = mActivations.get(number);
        return activation == null ? null : activation.code;
    }

    /** The user opens the activation link e-mailed to a new username account. */
    public synchronized boolean activate(String login) {
        Account account = mAccounts.get(login);
        if (account != null) {
            account.activated = true;
        }
        return account != null;
    }

    /** The e-mail address of the "never got the SMS" report about the number, or null. */
    public synchronized String getNeverGotReport(String number) {
        return mNeverGotReports.get(number);
    }

    private String random(String chars, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return text.toString();
    }

    private Account accountOfPhone(String number) {
        for (Account account : mAccounts.values()) {
            if (account.phone.equals(number)) {
                return account;
            }
        }
        return null;
    }

    private Account authenticated(String login, String password) {
        Account account = login == null ? null : mAccounts.get(login);
        return account != null && account.password.equals(password) ? account : null;
    }

    private static String credentials(String login, String password) {
        Map<String, String> pair = new LinkedHashMap<>();
        pair.put("l", login);
        pair.put("p", password);
        return new Gson().toJson(pair);
    }

    private synchronized void register(HttpExchange exchange, Account owner) throws IOException {
        Map<String, String> form = WebApiServer.readForm(exchange);
        String code = form.getOrDefault("code", "");
        String reply;
        if ("-3".equals(code)) {
            reply = registerUsername(form.get("un"), form.get("up"), form.get("em"));
        } else if ("-1".equals(code) || "-2".equals(code) || "-4".equals(code)) {
            reply = sendCode(form.get("pn"), form.getOrDefault("udid", ""), code, owner);
        } else {
            reply = activate(form.get("pn"), code, form.get("p"), form.getOrDefault("udid", ""), owner);
        }
        WebApiServer.reply(exchange, 200, reply);
    }

    private String sendCode(String number, String udid, String code, Account owner) {
        if (number == null || !number.matches("\\d{6,15}")) {
            return "421";
        }
        Account ofNumber = accountOfPhone(number);
        if (owner != null && ofNumber != null) {
            return ofNumber == owner ? "436" : "441";
        }
        if (ofNumber != null && !udid.isEmpty() && ofNumber.udid.equals(udid)) {
            return credentials(ofNumber.login, ofNumber.password);
        }
        if ("-4".equals(code) && ofNumber == null) {
            return "427";
        }
        if (mCodesPerDevice.merge(udid, 1, Integer::sum) > MAX_CODES_PER_DEVICE) {
            return "403";
        }
        mActivations.put(number, new Activation(random("0123456789", 6)));
        mLastNumberOfDevice.put(udid, number);
        return "-2".equals(code) ? "202" : "201";
    }

    private String activate(String number, String code, String password, String udid, Account owner) {
        Activation activation = number == null ? null : mActivations.get(number);
        if (activation == null) {
            return "405";
        }
        if (!activation.code.equals(code)) {
            if (++activation.wrongCodes >= MAX_WRONG_CODES) {
                mActivations.remove(number);
                return "412";
            }
            return "405";
        }
        mActivations.remove(number);
        if (owner != null) {
            owner.phone = number;
            return "200";
        }
        if (password == null || password.isEmpty()) {
            return "400";
        }
        Account account = accountOfPhone(number);
        if (account == null) {
            account = new Account("sp" + number, password, random("abcdefghkmnpqrstuvwxyz23456789", 10));
            account.phone = number;
            mAccounts.put(account.login, account);
        }
        account.password = password;
        account.udid = udid;
        account.activated = true;
        return account.login;
    }

    private String registerUsername(String login, String password, String email) {
        if (email == null || !email.matches(EMAIL)) {
            return "410";
        }
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            return "400";
        }
        if (mAccounts.containsKey(login)) {
            return "408";
        }
        for (Account account : mAccounts.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                return "409";
            }
        }
        Account account = new Account(login, password, random("abcdefghkmnpqrstuvwxyz23456789", 10));
        account.email = email;
        mAccounts.put(login, account);
        return "201";
    }

    private void updatePhone(HttpExchange exchange) throws IOException {
        String[] credentials = WebApiServer.basicCredentials(exchange);
        Account owner = null;
        if (credentials != null) {
            synchronized (this) {
                owner = authenticated(credentials[0], credentials[1]);
            }
        }
        if (owner == null) {
            WebApiServer.reply(exchange, 401, "");
        } else {
            register(exchange, owner);
        }
    }

    private synchronized void auth(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebApiServer.readForm(exchange);
        String login = form.get("un");
        String password = form.get("up");
        Account account = authenticated(login, password);
        String reply;
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            reply = "400";
        } else if (account == null) {
            reply = "406";
        } else if (!account.activated) {
            reply = "445";
        } else {
            reply = "{\"on-net\":" + credentials(account.login, account.password)
                    + ",\"off-net\":" + credentials(account.offnetLogin, account.offnetPassword) + "}";
        }
        WebApiServer.reply(exchange, 200, reply);
    }

    private synchronized void profile(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebApiServer.readForm(exchange);
        Account account = authenticated(form.get("un"), form.get("up"));
        if (account == null) {
            WebApiServer.reply(exchange, 200, "406");
            return;
        }
        Map<String, String> profile = new LinkedHashMap<>();
        profile.put("phone", account.phone);
        profile.put("firstName", "");
        profile.put("lastName", "");
        WebApiServer.reply(exchange, 200, new Gson().toJson(profile));
    }

    private synchronized void smsState(HttpExchange exchange) throws IOException {
        String number = mLastNumberOfDevice.get(WebApiServer.readForm(exchange).get("udid"));
        WebApiServer.reply(exchange, 200, number != null && mActivations.containsKey(number) ? "0" : "1");
    }

    private synchronized void neverGot(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebApiServer.readForm(exchange);
        String number = form.get("pn");
        String email = form.get("em");
        if (number == null || number.isEmpty() || email == null || !email.matches(EMAIL)) {
            WebApiServer.reply(exchange, 200, "400");
            return;
        }
        mNeverGotReports.put(number, email);
        WebApiServer.reply(exchange, 200, "200");
    }
}

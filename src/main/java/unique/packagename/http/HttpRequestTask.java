/*
 * Performs one IHttpAction over HttpURLConnection. The action supplies the method, the address, an
 * optional body and the parsing of the reply. This class adds the Basic Authorization and
 * User-Agent headers, sends the request and reads the body as UTF-8 text. A connection failure
 * becomes an ERROR response with null results rather than an exception, and an opened connection
 * is always disconnected.
 */
package unique.packagename.http;

import android.content.Context;
import android.util.Base64;

import com.voipswitch.settings.Settings;
import com.voipswitch.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import unique.packagename.VippieApplication;

/**
 * Runs an {@link IHttpAction} on the calling thread (never the main one), with the app's user
 * agent and the account's Basic credentials.
 */
public class HttpRequestTask {

    private HttpRequestTask() {
    }

    public static HttpActionResponse execute(Context context, IHttpAction action) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(action.getUrl()).openConnection();
            connection.setRequestMethod(action.getMethod());
            Settings settings = VippieApplication.getSettings();
            String credentials = settings.getUserName() + ":" + settings.getPassword();
            // NO_WRAP keeps the Base64 text on one line, because a line break would end the header
            // value early.
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            connection.setRequestProperty("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
            // A body is written only when the content type is non-null, so getBody must then
            // return bytes; GET actions leave both null.
            if (action.getContentType() != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", action.getContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(action.getBody());
                }
            }
            int statusCode = connection.getResponseCode();
            // Replies with status 400 or above are read from the error stream, so a 404 or 409
            // body still reaches parseResponse.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            return action.parseResponse(statusCode, read(in));
        } catch (IOException e) {
            Log.e("HttpRequestTask: " + action.getUrl(), e);
            return new HttpActionResponse(HttpActionResponse.Status.ERROR, null, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            // Bytes are collected first and decoded once, so a multi-byte character split across
            // two reads stays whole. A 10000-byte body takes reads of 4096, 4096 and 1808 bytes.
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
}

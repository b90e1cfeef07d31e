/*
 * Shows the single page named by the EXTRA_URI extra in a full-screen WebView. Callers fill the
 * launching intent through the three static setters. When the registered-user flag is set, the
 * account's authorization header goes with the request; the zoom flag turns on the built-in zoom
 * controls.
 */
package unique.packagename.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.Header;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.http.FastPostHttpUserAuth;

/**
 * Shows one web page (terms, privacy policy, ...) inside the app. Pages in the scope of the
 * registered user are asked for with the account's credentials.
 */
public class SimpleWebView extends Activity {

    private static final String EXTRA_URI = "EXTRA_URI";
    private static final String EXTRA_REGISTERED_USER = "EXTRA_REGISTERED_USER";
    private static final String EXTRA_ZOOMING_FORCE = "EXTRA_ZOOMING_FORCE";

    public static void setWebViewUri(Intent intent, String uri) {
        intent.putExtra(EXTRA_URI, uri);
    }

    public static void setIsScopeOfRegisteredUser(Intent intent, boolean registeredUser) {
        intent.putExtra(EXTRA_REGISTERED_USER, registeredUser);
    }

    public static void setWebZoomingForce(Intent intent, boolean force) {
        intent.putExtra(EXTRA_ZOOMING_FORCE, force);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // links stay in this view
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra(EXTRA_ZOOMING_FORCE, false));
        Map<String, String> headers = new HashMap<>();
        // Only this first load carries the header; pages reached through links inside the view are
        // requested without it.
        if (getIntent().getBooleanExtra(EXTRA_REGISTERED_USER, false)) {
            Header authorization = FastPostHttpUserAuth.getUserAuthorization();
            headers.put(authorization.getName(), authorization.getValue());
        }
        // With the registered-user flag unset, the page loads with an empty header map.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URI), headers);
    }
}

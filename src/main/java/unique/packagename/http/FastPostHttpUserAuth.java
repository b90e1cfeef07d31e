package unique.packagename.http;

import com.voipswitch.settings.Settings;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;

import unique.packagename.VippieApplication;

/**
 * A form post that carries the stored account's credentials (Basic authentication).
 */
public class FastPostHttpUserAuth extends FastPostHttp {

    @Override
    protected void authorize(HttpPost post) {
        post.addHeader(getUserAuthorization());
    }

    /** The Authorization header of the stored account. */
    public static Header getUserAuthorization() {
        Settings settings = VippieApplication.getSettings();
        return BasicScheme.authenticate(
                new UsernamePasswordCredentials(settings.getUserName(), settings.getPassword()), "UTF-8", false);
    }
}

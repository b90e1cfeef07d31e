package unique.packagename.http;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.List;

/**
 * Posts a form to the web API and returns the reply's body as text (null when it has none).
 */
public class FastPostHttp {

    public String request(List<NameValuePair> params, String url) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        authorize(post);
        HttpEntity entity = new DefaultHttpClient().execute(post).getEntity();
        return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
    }

    /** Adds what the request needs to be let in; a plain request needs nothing. */
    protected void authorize(HttpPost post) {
    }
}

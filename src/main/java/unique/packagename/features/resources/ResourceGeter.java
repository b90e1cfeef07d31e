/*
 * Fetches a text by key and locale: the anonymous action builds the GET address and reads the
 * reply, HttpRequestAsyncTask runs it off the main thread, and its callback hands an OK body to
 * the provider.
 */
package unique.packagename.features.resources;

import android.net.Uri;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;

/**
 * Texts that the web API provides by key and locale: GET /resources?key=&lt;key&gt;&amp;locale=&lt;locale&gt;
 * replies with the text (200) or 404 when it has none. The provider hears a text on the main thread.
 */
public class ResourceGeter {

    /**
     * The field is read when the reply arrives, not when the request starts, so a provider set in
     * between still hears it.
     */
    private IResourceProvider mResourceProvider;

    public void setResourceProvider(IResourceProvider resourceProvider) {
        mResourceProvider = resourceProvider;
    }

    /** locale as "en-US". */
    public void provideStringResource(String key, String locale) {
        new HttpRequestAsyncTask(VippieApplication.getContext()) {
            @Override
            public void onResponseResult(HttpActionResponse response) {
                if (response.getStatus() == HttpActionResponse.Status.OK) {
                    mResourceProvider.onResource(response.getResults()[0]);
                }
            }
        }.execute(new IHttpAction() {
            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public String getUrl() {
                // Both values are percent-encoded: key "terms of use" with locale "en-US" gives
                // "?key=terms%20of%20use&locale=en-US".
                return VippieApplication.getWAServersProvider().createUri("/resources") + "?key=" + Uri.encode(key)
                        + "&locale=" + Uri.encode(locale);
            }


            @Override
            public HttpActionResponse parseResponse(int statusCode, String body) {
                // Any status other than 200, such as 404, yields ERROR, so the provider hears
                // nothing; the body is kept either way.
                return new HttpActionResponse(statusCode == 200 ? HttpActionResponse.Status.OK : HttpActionResponse.Status.ERROR,
                        new String[] {body}, null);
            }
        });
    }
}

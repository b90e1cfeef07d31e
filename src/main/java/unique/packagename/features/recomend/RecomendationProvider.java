package unique.packagename.features.recomend;

import android.net.Uri;

import com.voipswitch.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;

/**
 * Who recommended the app to the user, kept by the web API: GET /recommendation reads it, POST
 * /recommendation (form pn=&lt;number&gt;) sets it once. Both reply {@code {"type": .., "value": ..}}
 * (type "pn", "un" or ""), with 409 when a recommender is already set. The listener hears the
 * answers on the main thread.
 */
public class RecomendationProvider {

    private IRecomendationProvider mRecomendationProvider;

    public void setRecomendationProvider(IRecomendationProvider recomendationProvider) {
        mRecomendationProvider = recomendationProvider;
    }

    public void getRecomender() {
        new HttpRequestAsyncTask(VippieApplication.getContext()) {
            @Override
            public void onResponseResult(HttpActionResponse response) {
                if (response.getStatus() == HttpActionResponse.Status.OK) {
                    mRecomendationProvider.onWhoRecomendsResponse(response.getResults()[0], response.getResults()[1]);
                }
            }
        }.execute(new RecomendationAction(null));
    }

    public void setRecomenderFromPhonenumber(String number) {
        new HttpRequestAsyncTask(VippieApplication.getContext()) {
            @Override
            public void onResponseResult(HttpActionResponse response) {
                if (response.getStatus() == HttpActionResponse.Status.OK) {
                    mRecomendationProvider.onRecomenderSetResponse(response.getResults()[1]);
                } else if (response.getResults() != null) {
                    mRecomendationProvider.onRecomenderAlreadySet(response.getResults()[1]);
                }
            }
        }.execute(new RecomendationAction(number));
    }

    /** Reads the recommender (number null) or sets it; the results are its type and value. */
    private static class RecomendationAction implements IHttpAction {

        private final String mNumber;

        RecomendationAction(String number) {
            mNumber = number;
        }

        @Override
        public String getMethod() {
            return mNumber == null ? "GET" : "POST";
        }

        @Override
        public String getUrl() {
            return VippieApplication.getWAServersProvider().createUri("/recommendation");
        }

        @Override
        public String getContentType() {
            return mNumber == null ? null : "application/x-www-form-urlencoded";
        }

        @Override
        public byte[] getBody() {
            return ("pn=" + Uri.encode(mNumber)).getBytes(StandardCharsets.UTF_8);
        }

        /** 200 is OK, 409 (already set) an error; both with the recommender. */
        @Override
        public HttpActionResponse parseResponse(int statusCode, String body) {
            if (statusCode == 200 || statusCode == 409) {
                try {
                    JSONObject reply = new JSONObject(body);
                    return new HttpActionResponse(statusCode == 200 ? HttpActionResponse.Status.OK : HttpActionResponse.Status.ERROR,
                            new String[] {reply.getString("type"), reply.getString("value")}, null);
                } catch (JSONException e) {
                    Log.e("RecomendationProvider: bad reply " + body, e);
                }
            }
            return new HttpActionResponse(HttpActionResponse.Status.ERROR, null, null);
        }
    }
}

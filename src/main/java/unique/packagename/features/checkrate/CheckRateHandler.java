/*
 * Asks the web API for a prefix's rates on a background HTTP task and passes the result to a
 * listener. The listener is captured when check is called, so registering or unregistering
 * afterwards does not redirect a request already made. The HTTP action returns a RateInfo on every
 * path it handles: filled from the reply, or blank with the asked prefix when the status is not
 * 200 or the reply cannot be parsed.
 */
package unique.packagename.features.checkrate;

import android.content.Context;
import android.net.Uri;

import com.voipswitch.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;

/**
 * Checks rates over the web API: GET {@code /rates?login=<login>&prefix=<prefix>} (the password
 * travels in the Basic credentials of every request). The reply is
 * {@code {"prefix": .., "rate": .., "sms_rate": ..}}; 404 when no rate is known. A reply goes to
 * the listener that was registered when the check was made; no rate found is a rate of "".
 */
public class CheckRateHandler implements ICheckRateHandler {

    /**
     * Only one listener is held at a time, and registering replaces the previous one.
     */
    private ICheckRateListener mListener;

    @Override
    public void registerListener(ICheckRateListener listener) {
        mListener = listener;
    }

    @Override
    public void unregisterListener(ICheckRateListener listener) {
        // Compared by identity, so an old listener unregistering late cannot drop a newer one.
        if (mListener == listener) {
            mListener = null;
        }
    }

    @Override
    public void check(Context context, String userName, String password, final String prefix) {
        // Copied now, so the reply still reaches this listener even if it unregisters before the
        // reply arrives.
        final ICheckRateListener listener = mListener;
        new HttpRequestAsyncTask(context) {
            @Override
            public void onResponseResult(HttpActionResponse response) {
                if (listener != null) {
                    Object rateInfo = response.getObj();
                    // A null result object falls back to a blank RateInfo for the prefix that was
                    // asked.
                    listener.onCheckRate(rateInfo != null ? (RateInfo) rateInfo : noRate(prefix), prefix);
                }
            }
        }.execute(new CheckRateHttpAction(userName, prefix));
    }

    private static RateInfo noRate(String prefix) {
        RateInfo rateInfo = new RateInfo();
        rateInfo.mPrefix = prefix;
        rateInfo.mRate = "";
        rateInfo.mSmsRate = "";
        return rateInfo;
    }

    private static class CheckRateHttpAction implements IHttpAction {

        private final String mLogin;
        private final String mPrefix;

        CheckRateHttpAction(String login, String prefix) {
            mLogin = login;
            mPrefix = prefix;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public String getUrl() {
            return VippieApplication.getWAServersProvider().createUri("/rates") + "?login=" + Uri.encode(mLogin)
                    + "&prefix=" + Uri.encode(mPrefix);
        }


        @Override
        public HttpActionResponse parseResponse(int statusCode, String body) {
            // Starts out blank, so the error path already has an object carrying the asked prefix
            // and empty rates.
            RateInfo rateInfo = noRate(mPrefix);
            if (statusCode != 200) {
                return new HttpActionResponse(HttpActionResponse.Status.ERROR, null, rateInfo);
            }
            try {
                JSONObject reply = new JSONObject(body);
                // getString throws if any of the three keys is missing. The half-filled object is
                // then dropped, and a fresh blank one is returned.
                rateInfo.mPrefix = reply.getString("prefix");
                rateInfo.mRate = reply.getString("rate");
                rateInfo.mSmsRate = reply.getString("sms_rate");
                return new HttpActionResponse(HttpActionResponse.Status.OK, null, rateInfo);
            } catch (JSONException e) {
                Log.e("CheckRateHandler: bad reply", e);
                return new HttpActionResponse(HttpActionResponse.Status.ERROR, null, noRate(mPrefix));
            }
        }
    }
}

/*
 * Builds share links that carry the user name and a number as one Base64 block in the query
 * string, and reports once to the server which referrer, if any, led to this install.
 * checkRefering reads the referrer from the launching activity's intent and uses the host of a
 * "referrer:" URI as the recommender name. It packs that name with the device id, registration
 * number and country code into JSON and posts it through FinalizeReferAction. Its response, like
 * onReferCompleted, sets the referred flag in the shared AndroidSettings, and checkRefering
 * returns early on every later call.
 */
package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.voipswitch.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ReferalHttpAction;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.StringUtils;

public class ReferUtil
{

    private static final String REFERRER_SCHEME = "referrer";
    
    /**
     * JSON keys of the referral request body that getReferralObject fills.
     */
    private static final String PARAM_NAME = "referralUserName";
    private static final String PARAM_UDID = "refereeUdid";
    private static final String PARAM_NUMBER = "refereePhoneNumber";
    private static final String PARAM_CC = "refereeCountryCode";  
    
    /**
     * Builds the refer link with the user name and the registration number, Base64 encoded.
     * @return refer link, or null when no host is configured.
     */
    @Nullable
    public static String getReferLink(){
        // Null is returned only when the host prefix string is empty.
        if (StringUtils.isNullOrEmpty("https://www.account.voip-provider.example/VUP"))
            return null;
        
        // The single %s receives the Base64 payload right after "?".
        String base = "https://www.account.voip-provider.example/VUP" + "/GetDialer?%s";
        AndroidSettings settings = VippieApplication.getSettings();
        // Plain payload is "l=<user name>&n=<registration number>"; user name 100 with
        // registration number 200 gives "l=100&n=200" before encoding.
        String secNumber = settings.getRegistrationNumber();
        String priNumber = settings.getUserName();
        StringBuilder builder = new StringBuilder();
        builder.append("l=").append(priNumber);
        builder.append("&");
        builder.append("n=").append(secNumber);
        // Starts empty, so if UTF-8 encoding fails the Base64 text is empty and the link ends in
        // "?".
        byte[] encData = new byte[0];
        try{
            encData = builder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e){
            Log.e(e);
        }
        // NO_WRAP keeps the Base64 text on one line, so no line break lands inside the URL.
        String base64 = Base64.encodeToString(encData, Base64.NO_WRAP);
        return String.format(base, base64);
    }
    
    /**
     * Builds the refer link with the user name and the given number, Base64 encoded.
     * @param number number to put into the link, normalized first
     * @return refer link, or null when no host is configured.
     */
    @Nullable
    public static String getReferLink(String number){      
        if (StringUtils.isNullOrEmpty("https://www.account.voip-provider.example/VUP"))
            return null;
        
        String base = "https://www.account.voip-provider.example/VUP" + "/GetDialer?%s";
        // The given number is normalized before it goes into "n=", while the other overload uses
        // the stored registration number as it is.
        number = PhoneNumberVippie.normalizeNumber(number);
        AndroidSettings settings = VippieApplication.getSettings();
        String priNumber = settings.getUserName();
        StringBuilder builder = new StringBuilder();
        builder.append("l=").append(priNumber);
        builder.append("&");
        builder.append("n=").append(number);
        byte[] encData = new byte[0];
        try
        {
            encData = builder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            Log.e( e);
        }
        String base64 = Base64.encodeToString(encData, Base64.NO_WRAP);
        return String.format(base, base64);
    }
    
    /**
     * Returns at once when the referred flag is set; otherwise it sends a referral request on
     * every call, even when no referrer was found.
     */
    public static void checkRefering(Activity activity){
        Log.d("ReferUtil: Checking referrer");
        AndroidSettings settings = VippieApplication.getSettings();
        boolean referred = settings.hasReferred();
        if (referred) return;
        
        Uri referrerUri = getReferrer(activity);
        Log.d("ReferUtil: referrer uri: " + referrerUri);
        // Stays empty when the intent has no referrer or the scheme differs, and the request still
        // goes out with an empty name.
        String recomenderName = "";
        if (referrerUri != null){
            String scheme = referrerUri.getScheme();
            if(REFERRER_SCHEME.equals(scheme)){
                recomenderName = referrerUri.getHost(); 
            }
            
        }
        // If a put failed in getReferralObject, the keys added so far are still sent.
        JSONObject refereObject = getReferralObject(activity, recomenderName);
        FinalizeReferAction finalizeReferAction = new FinalizeReferAction(false, activity, new String[] {refereObject.toString()});
        finalizeReferAction.execute();
    }
    
    /**
     * Prefers the EXTRA_REFERRER Uri extra and falls back to parsing the REFERRER_NAME string;
     * returns null when neither extra is present.
     */
    private static Uri getReferrer(Activity activity){
        Intent intent = activity.getIntent();
        Uri referrer = intent.getParcelableExtra("android.intent.extra.REFERRER");
        if (referrer != null) return referrer;
        
        String referrerName = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
        if (referrerName != null) {
            try {
                return Uri.parse(referrerName);
            } catch (ParseException e) {
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * Any exception while filling the object, including from the device id call, is logged, and
     * the keys already added are kept.
     */
    private static JSONObject getReferralObject(Context context, String recomenderName) {
        AndroidSettings settings = VippieApplication.getSettings();
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put(PARAM_NAME, recomenderName);
            jsonBody.put(PARAM_UDID, DeviceId.generateVippieRegistrationLikeUdidNew(context));
            jsonBody.put(PARAM_NUMBER, settings.getRegistrationNumber());
            jsonBody.put(PARAM_CC, settings.getCoutryCode());
        } catch (Exception e) {
            Log.e("ReferUtil: ", e);
        }

        return jsonBody;
    }

    /**
     * Sets the same flag as FinalizeReferAction's response handler, so checkRefering returns early
     * afterwards.
     */
    public static void onReferCompleted() {
        AndroidSettings settings = VippieApplication.getSettings();
        settings.setReferred();
    }

    static class FinalizeReferAction extends HttpRequestAsyncTask{
        /**
         * Holds the single JSON string from checkRefering; the two shorter constructors leave it
         * null.
         */
        private String[] params;

        public FinalizeReferAction(Context context) {
            super(context);
        }
        public FinalizeReferAction(boolean withLock, Context context) {
            super(withLock, context);
        }
        
        public FinalizeReferAction(boolean withLock, Context context, String[] params) {
            super(withLock, context);
            this.params = params;
        }

        @Override
        public HttpActionResponse doInBackground(IHttpAction... httpAction) {
            // The actions passed to execute are ignored; a ReferalHttpAction built from params is
            // run instead.
            ReferalHttpAction action = new ReferalHttpAction();
            action.setRequestBody(params);
            return super.doInBackground(action);
        }

        @Override
        public void onResponseResult(HttpActionResponse response) {
            Log.d("ReferUtil: on FinalizeReferAction response result");
            AndroidSettings settings = VippieApplication.getSettings();
            // The flag is set for whatever response reaches here, without looking at its contents.
            settings.setReferred();
        }
        
    }
}

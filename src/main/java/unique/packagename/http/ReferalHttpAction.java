package unique.packagename.http;

import java.nio.charset.StandardCharsets;

import unique.packagename.VippieApplication;

/**
 * Reports the install's referral: POST /referral with the JSON text {@code {"referralUserName",
 * "refereeUdid", "refereePhoneNumber", "refereeCountryCode"}}. The reply is OK on 200; the server
 * answers 409 to a device whose referral it already has.
 */
public class ReferalHttpAction implements IHttpAction {

    private String mBody = "";

    /** The JSON text, as the only element. */
    public void setRequestBody(String... body) {
        mBody = body[0];
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri("/referral");
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public byte[] getBody() {
        return mBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public HttpActionResponse parseResponse(int statusCode, String body) {
        return new HttpActionResponse(statusCode == 200 ? HttpActionResponse.Status.OK : HttpActionResponse.Status.ERROR,
                new String[] {body}, null);
    }
}

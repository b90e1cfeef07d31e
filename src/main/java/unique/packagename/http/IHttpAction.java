package unique.packagename.http;

/**
 * One request to the web API and the reading of its reply.
 */
public interface IHttpAction {

    /** "GET", "POST", "PUT", ... */
    String getMethod();

    /** The full address, made with the web API servers provider. */
    String getUrl();

    /** The body's content type, or null for a request without a body. */
    default String getContentType() {
        return null;
    }

    default byte[] getBody() {
        return null;
    }

    /** Reads the reply: its HTTP status and its body as text. */
    HttpActionResponse parseResponse(int statusCode, String body);
}

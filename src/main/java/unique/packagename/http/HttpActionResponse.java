package unique.packagename.http;

/**
 * The outcome of an {@link IHttpAction}: a status, the reply's values and, where the action reads
 * one, the object built from it.
 */
public class HttpActionResponse {

    public enum Status {
        OK, ERROR
    }

    private final Status mStatus;
    private final String[] mResults;
    private final Object mObj;

    public HttpActionResponse(Status status, String[] results, Object obj) {
        mStatus = status;
        mResults = results;
        mObj = obj;
    }

    public Status getStatus() {
        return mStatus;
    }

    public String[] getResults() {
        return mResults;
    }

    public Object getObj() {
        return mObj;
    }
}

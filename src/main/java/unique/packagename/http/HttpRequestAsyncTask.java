package unique.packagename.http;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs an {@link IHttpAction} off the main thread and hands its response to
 * {@link #onResponseResult} on the main thread. With the lock, the requests of all such tasks run
 * one at a time.
 */
public class HttpRequestAsyncTask extends AsyncTask<IHttpAction, Void, HttpActionResponse> {

    private static final Object LOCK = new Object();

    private final boolean mWithLock;
    private final Context mContext;

    public HttpRequestAsyncTask(Context context) {
        this(false, context);
    }

    public HttpRequestAsyncTask(boolean withLock, Context context) {
        mWithLock = withLock;
        mContext = context.getApplicationContext();
    }

    @Override
    public HttpActionResponse doInBackground(IHttpAction... httpAction) {
        if (!mWithLock) {
            return HttpRequestTask.execute(mContext, httpAction[0]);
        }
        synchronized (LOCK) {
            return HttpRequestTask.execute(mContext, httpAction[0]);
        }
    }

    @Override
    protected void onPostExecute(HttpActionResponse response) {
        onResponseResult(response);
    }

    /** The response, on the main thread; nothing is done with it unless a subclass says what. */
    public void onResponseResult(HttpActionResponse response) {
    }
}

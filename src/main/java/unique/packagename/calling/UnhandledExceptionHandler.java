package unique.packagename.calling;

import android.app.Activity;

import com.voipswitch.util.Log;

/**
 * Installed for the call screen: logs an uncaught exception, closes the screen and hands the
 * exception on to the handler that was installed before.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity mActivity;
    private final Thread.UncaughtExceptionHandler mPrevious;

    public UnhandledExceptionHandler(Activity activity) {
        mActivity = activity;
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("Fatal error in thread " + thread.getName(), e);
        mActivity.runOnUiThread(mActivity::finish);
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, e);
        }
    }
}

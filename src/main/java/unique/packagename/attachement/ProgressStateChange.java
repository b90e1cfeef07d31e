package unique.packagename.attachement;

import android.content.Intent;

import unique.packagename.events.data.EventData;

/**
 * The end of the transfer of an event's attachment, published to the app as the broadcast
 * {@link #ACTION_STATE_CHANGE}: on success with the size sent, on failure with the error code.
 */
public class ProgressStateChange {

    public static final String ACTION_STATE_CHANGE = "ne.jp.otech.sip.ATTACHMENT_STATE_CHANGE";
    public static final String EXTRA_SIZE = "EXTRA_SIZE";
    public static final String EXTRA_ERROR = "EXTRA_ERROR";

    private final EventData mEvent;
    private final long mSize;
    private final String mError;

    private ProgressStateChange(EventData event, long size, String error) {
        mEvent = event;
        mSize = size;
        mError = error;
    }

    public static ProgressStateChange newInstance(EventData event, long size) {
        return new ProgressStateChange(event, size, null);
    }

    public static ProgressStateChange newErrorInstance(EventData event, String statusCode) {
        return new ProgressStateChange(event, 0, statusCode);
    }

    public void publish() {
        Intent intent = new Intent(ACTION_STATE_CHANGE).putExtra(Progress.EXTRA_EVENT, mEvent).putExtra(EXTRA_SIZE, mSize);
        if (mError != null) {
            intent.putExtra(EXTRA_ERROR, mError);
        }
        Progress.send(intent);
    }
}

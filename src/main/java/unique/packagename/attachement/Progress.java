package unique.packagename.attachement;

import android.content.Context;
import android.content.Intent;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;

/**
 * How far the transfer of an event's attachment has got, published to the app as the broadcast
 * {@link #ACTION_PROGRESS} (extras: the event, the bytes done, the total and the size type).
 */
public class Progress {

    public static final String ACTION_PROGRESS = "ne.jp.otech.sip.ATTACHMENT_PROGRESS";
    public static final String EXTRA_EVENT = "EXTRA_EVENT";
    public static final String EXTRA_PROGRESS = "EXTRA_PROGRESS";
    public static final String EXTRA_MAX = "EXTRA_MAX";
    public static final String EXTRA_SIZE_TYPE = "EXTRA_SIZE_TYPE";

    /** The file in transfer: the full attachment or its thumbnail. */
    public enum AttachmentSizeType {
        FULL, THUMBNAIL
    }

    private final AttachmentSizeType mSizeType;
    private final EventData mEvent;
    private final long mProgress;
    private final long mMax;

    private Progress(AttachmentSizeType sizeType, EventData event, long progress, long max) {
        mSizeType = sizeType;
        mEvent = event;
        mProgress = progress;
        mMax = max;
    }

    public static Progress newInstance(EventData event, long progress, long max) {
        return newInstance(AttachmentSizeType.FULL, event, progress, max);
    }

    public static Progress newInstance(AttachmentSizeType sizeType, EventData event, long progress, long contentMax) {
        return new Progress(sizeType, event, progress, contentMax);
    }

    public void publish() {
        send(new Intent(ACTION_PROGRESS).putExtra(EXTRA_EVENT, mEvent).putExtra(EXTRA_PROGRESS, mProgress)
                .putExtra(EXTRA_MAX, mMax).putExtra(EXTRA_SIZE_TYPE, mSizeType.name()));
    }

    /** Sends a broadcast to the app itself. */
    static void send(Intent intent) {
        Context context = VippieApplication.getContext();
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}

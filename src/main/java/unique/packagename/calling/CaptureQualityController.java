package unique.packagename.calling;

import android.widget.SeekBar;
import android.widget.TextView;

import unique.packagename.R;

/**
 * The capture-quality slider: its position picks a capture format (width, height, frame rate),
 * shown in the label while it moves and handed to the call screen when the user lets go.
 */
public class CaptureQualityController implements SeekBar.OnSeekBarChangeListener {

    /** From the lowest to the highest quality: width, height, frames per second. */
    private static final int[][] FORMATS = {
            {320, 240, 15}, {640, 360, 15}, {640, 480, 30}, {960, 540, 30}, {1280, 720, 30}, {1920, 1080, 30}};

    private final TextView mLabel;
    private final ICallControllingEvents mEvents;
    private int[] mFormat = FORMATS[FORMATS.length - 1];

    public CaptureQualityController(TextView label, ICallControllingEvents events) {
        mLabel = label;
        mEvents = events;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mFormat = FORMATS[progress * (FORMATS.length - 1) / Math.max(1, seekBar.getMax())];
        mLabel.setText(mLabel.getContext().getString(R.string.capture_format, mFormat[0], mFormat[1], mFormat[2]));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mEvents.onCaptureFormatChange(mFormat[0], mFormat[1], mFormat[2]);
    }
}

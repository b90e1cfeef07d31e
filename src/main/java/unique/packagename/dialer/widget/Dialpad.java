/*
 * Draws a phone keypad in code: a number display above four rows of three keys built from KEYS,
 * where each key's index also selects its DTMF tone in TONES. A key press plays the tone if
 * setSounds has created a generator, vibrates if setVibration is on, appends the character and
 * reports the whole number to the listener. setOnlyDigits decides whether a long press on 0 types
 * "+", and setUpCallingDialpad adds a hide key.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.features.checkrate.ICheckRateHandler;

/**
 * A phone keypad: the number typed so far above the twelve keys. Each key press can sound its
 * DTMF tone and vibrate, as set; a long press on 0 types "+" unless only digits are allowed.
 */
public class Dialpad extends LinearLayout {

    public interface DialpadListener {
        void onHideDialpad();

        /** The number changed; action 0: a key was typed at its end. */
        void onNumberChanged(String number, int action);

        void onKeyPressed(int type);

        void onVoiceMail();

        void isVippieNumber(boolean isVippie);

        void onRateResult(ICheckRateHandler.RateInfo rateInfo);
    }

    /**
     * KEYS and TONES run in parallel: the character at index i plays TONES[i]. For example, index
     * 9 "*" plays TONE_DTMF_S and index 11 "#" plays TONE_DTMF_P, so both must keep twelve entries
     * in the same order.
     */
    private static final String KEYS = "123456789*0#";
    private static final int[] TONES = {ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
            ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
            ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
            ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0,
            ToneGenerator.TONE_DTMF_P};
    private static final int TONE_MS = 150;
    private static final int VIBRATION_MS = 30;

    private final TextView mNumber;
    private DialpadListener mListener;
    private boolean mOnlyDigits;
    private boolean mVibration;
    private ToneGenerator mTones;

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mNumber = new TextView(context);
        mNumber.setGravity(Gravity.CENTER);
        mNumber.setTextSize(24);
        addView(mNumber);
        // Steps through the twelve keys in threes, so rows start at indexes 0, 3, 6 and 9. Width 0
        // with weight 1 lets the three keys share each row equally.
        for (int row = 0; row < KEYS.length(); row += 3) {
            LinearLayout keys = new LinearLayout(context);
            for (int key = row; key < row + 3; key++) {
                keys.addView(createKey(key), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(keys);
        }
    }

    private Button createKey(final int key) {
        final char digit = KEYS.charAt(key);
        Button button = new Button(getContext());
        button.setText(String.valueOf(digit));
        button.setOnClickListener(v -> type(digit, TONES[key]));
        if (digit == '0') {
            button.setOnLongClickListener(v -> {
                if (!mOnlyDigits) {
                    type('+', TONES[key]);
                }
                // Returning false when only digits are allowed leaves the long press unconsumed,
                // so the normal click still types "0". Typing "+" reuses the 0 key's tone.
                return !mOnlyDigits;
            });
        }
        return button;
    }

    private void type(char key, int tone) {
        // The tone plays only after setSounds(true); without that the keypad is silent.
        if (mTones != null) {
            mTones.startTone(tone, TONE_MS);
        }
        if (mVibration) {
            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATION_MS);
        }
        mNumber.append(String.valueOf(key));
        if (mListener != null) {
            // Passes the full text, not just the new key, with action 0 for a character appended
            // at the end.
            mListener.onNumberChanged(mNumber.getText().toString(), 0);
        }
    }

    public void setOnlyDigits(boolean onlyDigits) {
        mOnlyDigits = onlyDigits;
    }

    public void setListener(DialpadListener listener) {
        mListener = listener;
    }

    /** The in-call keypad: a key below the keys hides it. */
    public void setUpCallingDialpad() {
        Button hide = new Button(getContext());
        hide.setText(R.string.dialpad_hide);
        hide.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onHideDialpad();
            }
        });
        // Added after the key rows, so the hide key sits at the bottom.
        addView(hide);
    }

    public void setVibration(boolean vibration) {
        mVibration = vibration;
    }

    /** Key tones on or off; off frees the tone generator. */
    public void setSounds(boolean sounds) {
        // Creates the generator once and keeps it while sounds stay on. Turning sounds off
        // releases it, and repeating a call with the same value does nothing.
        if (sounds && mTones == null) {
            mTones = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME / 2);
        } else if (!sounds && mTones != null) {
            mTones.release();
            mTones = null;
        }
    }
}

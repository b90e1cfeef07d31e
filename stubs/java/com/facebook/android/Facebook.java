package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Plain stand-in of the Facebook sign-in and dialog service (legacy session API): it never signs
 * in by itself. A dialog reports "cancelled" unless a test has answered it beforehand with
 * {@link #answerNextDialog}; an answered sign-in opens the session with the answer's
 * access_token and expires_in (seconds, 0 for no expiry), as the service's reply does.
 */
public class Facebook {

    public static final int FORCE_DIALOG_AUTH = -1;

    /** Hears how a dialog ended. */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private static Bundle sNextAnswer;

    private String mAccessToken;
    private long mAccessExpires;

    public Facebook(String appId) {
    }

    /** The values that the next dialog completes with, as the user and the service would answer. */
    public static void answerNextDialog(Bundle values) {
        sNextAnswer = values;
    }

    /** A token that has not expired (an expiry of 0 never does). */
    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        dialog(activity, "oauth", new Bundle(), listener);
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Bundle answer = sNextAnswer;
        sNextAnswer = null;
        if (answer == null) {
            listener.onCancel();
            return;
        }
        if ("oauth".equals(action)) {
            setAccessToken(answer.getString("access_token"));
            long expiresIn = Long.parseLong(answer.getString("expires_in", "0"));
            setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
        }
        listener.onComplete(answer);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    /** Milliseconds since the epoch, 0 for no expiry. */
    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }
}

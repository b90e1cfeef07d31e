package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

import com.voipswitch.util.Log;

/**
 * Plain stand-in of the Facebook share dialog: there is no Facebook app or service here, so the
 * dialog is closed at once without posting (as a cancel); the app registers no callback for it.
 */
public class ShareDialog {

    public enum Mode {
        AUTOMATIC
    }

    public ShareDialog(Activity activity) {
    }

    public void show(ShareContent content, Mode mode) {
        Log.d("ShareDialog: no Facebook service, nothing posted");
    }
}

/*
 * Wraps one Facebook SDK client for logging in and sharing from an activity. The constructor
 * restores a saved access token and expiry from the app settings. login authorizes through a
 * forced dialog, and a completed login stores the new token back so that later constructions start
 * with it. Sharing goes either through ShareDialog with a link and optional quote, or through the
 * older feed dialog, whose listener toasts whether a post id came back.
 */
package unique.packagename.facebook;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.version.VParameters;

public class FacebookUtility {

    private static FacebookUtility mFacebookUtility = null;
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;

    public static FacebookUtility getInstance() {
        if (mFacebookUtility == null) {
            mFacebookUtility = new FacebookUtility();
        }
        return mFacebookUtility;
    }

    private FacebookUtility() {
        mFacebook = new Facebook(VParameters.FACEBOOK_APP_ID);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        restoreSession();
    }

    /**
     * Although declared after the constructor, field initializers run before the constructor body,
     * so it is set before restoreSession.
     */
    private String[] mPermissions = {"publish_stream"};

    public boolean isSessionValid() {
        return mFacebook.isSessionValid();
    }

    public interface OnCallbackAction {
        public void onSuccess(Activity sender);

    }

    public void login(Activity activity, OnCallbackAction onCallbackAction) {
        // The callback is reached only through LoginDialogListener.onComplete, which stores the
        // session first.
        mFacebook.authorize(activity, mPermissions, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener(activity, onCallbackAction));
    }

    public void postOnWallDialogBox(Activity activity, String message) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("http://www.sample-site.example/"))
                .setQuote(message)
                .build();
        new ShareDialog(activity).show(content, ShareDialog.Mode.AUTOMATIC);
    }
    public void postOnWall(Activity activity) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://developers.facebook.com"))
                .build();
        new ShareDialog(activity).show(content, ShareDialog.Mode.AUTOMATIC);
    }

    public void postOnWall(Activity activity, String msg) {

        Resources resources = activity.getResources();
        Bundle parameters = new Bundle();
        parameters.putString("link", "http://www.sample-site.example/");
        parameters.putString("description", msg);
        parameters.putString("picture", "");
        parameters.putString("name", resources.getString(R.string.app_name));
        // The result arrives in UpdateStatusListener.onComplete, where a missing post_id counts as
        // not posted.
        mFacebook.dialog(activity, "feed", parameters, new UpdateStatusListener(activity));
    }

    public class UpdateStatusListener extends BaseDialogListener {

        public UpdateStatusListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onComplete(Bundle values) {
            final String postId = values.getString("post_id");
            if (postId != null) {
                Toast.makeText(mActivity, mActivity.getResources().getText(R.string.facebook_post_on_wall_done), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, mActivity.getResources().getText(R.string.facebook_post_on_wall_not_done), Toast.LENGTH_SHORT).show();
            }
        }
    }

    final class LoginDialogListener extends BaseDialogListener {

        private final OnCallbackAction onCallbackAction;

        public LoginDialogListener(Activity activity, OnCallbackAction onCallbackAction) {
            super(activity);
            this.onCallbackAction = onCallbackAction;
        }

        @Override
        public final void onComplete(Bundle values) {
            // Storing first means the settings already hold the token when onSuccess runs.
            storeSession();
            onCallbackAction.onSuccess(mActivity);
        }
    }


    private boolean restoreSession() {
        SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
        String access_token = settingsEditor.get("settings_key_facebook_token").getValue();
        long expires = settingsEditor.get("settings_key_facebook_expires").getValueLong();
        // Only a non-empty saved token and its expiry are applied. The validity returned below is
        // not used by the constructor.
        if (!("".equals(access_token))) {
            mFacebook.setAccessToken(access_token);
            mFacebook.setAccessExpires(expires);
        }
        return isSessionValid();
    }


    /**
     * Writes the token and expiry under the same keys restoreSession reads; commit persists them
     * for the next construction.
     */
    private void storeSession() {
        SettingsEditor edit = VippieApplication.getSettings().getEditor();
        edit.setSetting("settings_key_facebook_token", mFacebook.getAccessToken());
        edit.setSetting("settings_key_facebook_expires", mFacebook.getAccessExpires());
        edit.commit();
    }


}

package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import unique.packagename.R;
import unique.packagename.facebook.FacebookUtility;

/**
 * Sends the invitation to the app with a refer link: by SMS, by e-mail, on Facebook or on Twitter.
 */
public class TellFriendUtils {

    private final Activity mActivity;

    public TellFriendUtils(Activity activity) {
        mActivity = activity;
    }

    /** The invitation with the refer link for the invited number, or with the user's own link when null. */
    private String getInvitationText(String number) {
        String link = number == null ? ReferUtil.getReferLink() : ReferUtil.getReferLink(number);
        return mActivity.getString(R.string.tell_friend_invitation, mActivity.getString(R.string.app_name), link);
    }

    public void tellBySms(String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        intent.putExtra("sms_body", getInvitationText(number));
        mActivity.startActivity(intent);
    }

    public void tellByEmail() {
        tellByEmail("", null);
    }

    /** An empty email leaves the address to the mail app. */
    public void tellByEmail(String email, String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.tell_friend_subject, mActivity.getString(R.string.app_name)));
        intent.putExtra(Intent.EXTRA_TEXT, getInvitationText(number));
        mActivity.startActivity(intent);
    }

    /** type 3: a Facebook post (after signing in when there is no session); 4: a share to Twitter. */
    public void processInvitation(Context context, int type, String number) {
        String text = getInvitationText(number);
        if (type == 3) {
            FacebookUtility facebook = FacebookUtility.getInstance();
            if (facebook.isSessionValid()) {
                facebook.postOnWallDialogBox(mActivity, text);
            } else {
                facebook.login(mActivity, sender -> facebook.postOnWallDialogBox(sender, text));
            }
        } else if (type == 4) {
            context.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
        }
    }
}

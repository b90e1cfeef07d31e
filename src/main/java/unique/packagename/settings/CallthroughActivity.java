package unique.packagename.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.voipswitch.contacts.Contact;
import com.voipswitch.sip.SipFormattedUri;

/**
 * Call-through: with it enabled in the settings, a call to a phone number leaves the app's SIP
 * route and goes over the phone's own line; the phone's dialer places it.
 */
public class CallthroughActivity {

    private CallthroughActivity() {
    }

    public static void makeCallChosenTypeFromSettings(Activity activity, SipFormattedUri sipUri, Contact contact) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", sipUri.getNormalizedNumber(), null)));
    }
}

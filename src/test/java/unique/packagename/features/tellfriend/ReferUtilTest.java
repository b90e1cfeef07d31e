/*
 * Checks that the install referrer in the launch intent's EXTRA_REFERRER is reported to the stub
 * referral endpoint once only. The user is registered and the settings get a registration number
 * and country code; Main is then started twice with the same intent. The server must hold a single
 * referral carrying the login, the "bob" from the referrer URI, the number, the country code and
 * the device id.
 */
package unique.packagename.features.tellfriend;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.ReferralEndpoints;
import unique.packagename.Main;
import unique.packagename.VippieApplication;
import unique.packagename.WithWebApiServer;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.settings.SettingsEditor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReferUtilTest extends WithWebApiServer {

    @Test
    public void theInstallReferrerIsReportedOnceAtStart() throws Exception {
        storeCredentials("alice");
        Authenticator.registerAppAccount(RuntimeEnvironment.getApplication(), "alice", "secret", "secret");
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.setSetting(AndroidSettings.KEY_REGISTRATION_NUMBER, "48600100200");
        editor.setSetting(AndroidSettings.KEY_COUNTRY_CODE, "48");
        // The number and country code must be committed before Main starts, because they are
        // copied into the report.
        editor.commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra(Intent.EXTRA_REFERRER, Uri.parse("referrer://bob"));

        Robolectric.buildActivity(Main.class, launch).setup();
        // hasReferred turning true marks the first report as done; the second start must see it
        // and send nothing.
        waitFor(() -> VippieApplication.getSettings().hasReferred());
        Robolectric.buildActivity(Main.class, launch).setup();
        // Idling lets any request the second start queues run before the referrals are counted.
        shadowOf(getMainLooper()).idle();

        List<ReferralEndpoints.Referral> referrals = ReferralEndpoints.of(sServer).getReferrals();
        assertEquals(1, referrals.size());
        ReferralEndpoints.Referral referral = referrals.get(0);
        assertEquals("alice", referral.user);
        assertEquals("bob", referral.referrer);
        assertEquals("48600100200", referral.number);
        assertEquals("48", referral.countryCode);
        // The device id is computed by the same method the app uses, so the two must match
        // exactly.
        assertEquals(DeviceId.generateVippieRegistrationLikeUdidNew(RuntimeEnvironment.getApplication()), referral.udid);
    }
}

/*
 * Checks two small utilities: URI building from the app's web API servers provider, and the app
 * version reported by VersionManager.
 */
package unique.packagename.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.VippieApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class WebApiServersProviderTest {

    @Test
    public void createUriJoinsBaseAndPathAndRefusesFullAddresses() {
        IWebApiServersProvider provider = VippieApplication.getWAServersProvider();
        // A relative path is appended to the configured base; a full address passed as the path is
        // refused with IllegalArgumentException.
        assertEquals("https://api.samplephone.example/register.ashx", provider.createUri("/register.ashx"));
        assertThrows(IllegalArgumentException.class, () -> provider.createUri("https://other.example/x"));
    }

    @Test
    public void appVersionIsTheManifestVersionName() {
        // Expects the versionName from the test manifest.
        assertEquals("1.0", VersionManager.getAppVersion());
    }
}

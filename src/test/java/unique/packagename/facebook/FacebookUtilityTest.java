/*
 * Tests the Facebook login and wall-post helper with scripted dialog answers.
 * Facebook.answerNextDialog sets the Bundle the next dialog returns; when no answer is queued,
 * login stores nothing and calls nothing back. The helper is a static singleton, so forgetInstance
 * clears it through reflection before each test. The first test clears it again after login, so
 * the new instance must restore the session from the saved settings.
 */
package unique.packagename.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.Facebook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookUtilityTest {

    private Activity mActivity;
    private Activity mCalledBack;

    @Before
    public void setUp() throws Exception {
        forgetInstance();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The next getInstance() makes a new one, as a restarted app does. */
    private static void forgetInstance() throws Exception {
        Field instance = FacebookUtility.class.getDeclaredField("mFacebookUtility");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static Bundle answer(String key, String value) {
        Bundle answer = new Bundle();
        answer.putString(key, value);
        return answer;
    }

    @Test
    public void loginStoresTheSessionWhichARestartRestores() throws Exception {
        Bundle answer = answer("access_token", "token-1");
        // An expiry of 3600 seconds; the stored expiry must then be later than the current time in
        // milliseconds.
        answer.putString("expires_in", "3600");
        Facebook.answerNextDialog(answer);

        // On success the callback receives the activity that started the login.
        FacebookUtility.getInstance().login(mActivity, sender -> mCalledBack = sender);

        assertSame(mActivity, mCalledBack);
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        assertEquals("token-1", editor.get("settings_key_facebook_token").getValue());
        assertTrue(editor.get("settings_key_facebook_expires").getValueLong() > System.currentTimeMillis());
        forgetInstance();
        // The new instance knows nothing of the login, so a valid session can only come from the
        // token and expiry saved in settings.
        assertTrue(FacebookUtility.getInstance().isSessionValid());
    }

    @Test
    public void aCancelledLoginStoresNothingAndCallsNothing() {
        FacebookUtility.getInstance().login(mActivity, sender -> mCalledBack = sender);

        assertNull(mCalledBack);
        assertNull(VippieApplication.getSettings().getEditor().get("settings_key_facebook_token").getValue());
        assertFalse(FacebookUtility.getInstance().isSessionValid());
    }

    @Test
    public void aWallPostReportsWhetherItWasPosted() {
        // An answer holding a post_id counts as posted.
        Facebook.answerNextDialog(answer("post_id", "10"));
        FacebookUtility.getInstance().postOnWall(mActivity, "hello");
        assertEquals("Posted on Facebook", ShadowToast.getTextOfLatestToast());

        // An empty answer, without post_id, counts as not posted.
        Facebook.answerNextDialog(new Bundle());
        FacebookUtility.getInstance().postOnWall(mActivity, "hello");
        assertEquals("Not posted on Facebook", ShadowToast.getTextOfLatestToast());
    }
}

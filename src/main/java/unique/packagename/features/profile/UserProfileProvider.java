/*
 * Keeps the user's profile in the "my_profile" preferences and refreshes it from the web API.
 * fetchMyProfileIfNeeded answers at once from storage when the stored login matches and no refresh
 * is forced. Otherwise it posts the credentials on a new thread, stores the phone and both names,
 * and calls the listener from that thread. A StoredProfile reads the preferences on each getter
 * call, so it shows whatever was last committed.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.voipswitch.util.Log;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.Arrays;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;

/**
 * The signed-up user's profile: downloaded from the web API and kept in the app's preferences.
 */
public class UserProfileProvider {

    private static final String WS_PROFILE_LINK = "/profile";
    private static final String PREFERENCES = "my_profile";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_LAST_NAME = "lastName";

    /** Told when a profile download ends. */
    public interface OnProfileListener {

        void onProfileDownloaded(IUserProfile profile);

        void onProfileError();
    }

    public static IUserProfile getMyProfile() {
        return new StoredProfile(VippieApplication.getContext());
    }

    /**
     * Hands the login's profile to the listener: the stored one when it is that login's and no
     * download is forced, else the one downloaded (on a new thread) with the login's credentials.
     */
    public static void fetchMyProfileIfNeeded(final Context context, final String login, final String password,
                                              final OnProfileListener listener, boolean force) {
        final StoredProfile stored = new StoredProfile(context);
        // The login is stored only through Editor.setLogin, and the download below does not store
        // it. Until such a commit, every unforced call downloads again.
        if (!force && login.equals(stored.mPreferences.getString(KEY_LOGIN, null))) {
            listener.onProfileDownloaded(stored);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // The credentials are sent as the form fields un and up. Any failure,
                    // including a reply that is not JSON, lands in the catch below.
                    JSONObject profile = new JSONObject(new FastPostHttp().request(Arrays.asList(
                            new BasicNameValuePair("un", login), new BasicNameValuePair("up", password)),
                            VippieApplication.getWAServersProvider().createUri(WS_PROFILE_LINK)));
                    // Missing keys are stored as empty strings. commit writes synchronously, so
                    // the listener called below sees the new values.
                    stored.mPreferences.edit()
                            .putString(KEY_PHONE, profile.optString(KEY_PHONE))
                            .putString(KEY_FIRST_NAME, profile.optString(KEY_FIRST_NAME))
                            .putString(KEY_LAST_NAME, profile.optString(KEY_LAST_NAME))
                            .commit();
                } catch (Exception e) {
                    Log.e("UserProfileProvider: profile download failed", e);
                    // Listener callbacks run on this background thread, not on the main thread.
                    listener.onProfileError();
                    return;
                }
                // Called outside the try, so an exception thrown by the listener is not reported
                // as a download error.
                listener.onProfileDownloaded(stored);
            }
        }.start();
    }

    private static class StoredProfile implements IUserProfile {

        private final SharedPreferences mPreferences;

        StoredProfile(Context context) {
            mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        }

        @Override
        public String getPhone() {
            return mPreferences.getString(KEY_PHONE, "");
        }

        @Override
        public String getFirstName() {
            return mPreferences.getString(KEY_FIRST_NAME, "");
        }

        @Override
        public String getLastName() {
            return mPreferences.getString(KEY_LAST_NAME, "");
        }

        @Override
        public Editor edit() {
            // Each edit call gets its own preferences editor, and nothing is stored until commit.
            final SharedPreferences.Editor editor = mPreferences.edit();
            return new Editor() {
                @Override
                public Editor setLogin(String login) {
                    editor.putString(KEY_LOGIN, login);
                    return this;
                }

                @Override
                public void commit() {
                    editor.commit();
                }
            };
        }
    }
}

/*
 * Drives the sign-up activity against the stub registration endpoints. It covers sign-up by phone
 * number with an SMS or callback code, registering and logging in by user name, the report for an
 * SMS that never arrived, the link pages, the server's refusals, and connection failure. The
 * helpers idle the main looper after opening, clicking and sending a code, so that async replies
 * and fragment transactions land before assertions read them. waitForToast waits for one string
 * and then clears the toast record. RegistrationEndpoints reads issued codes and reports back from
 * the stub and activates accounts. Each completed sign-in is expected to start Main.
 */
package unique.packagename.registration.signup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubserver.ReferralEndpoints;
import stubserver.RegistrationEndpoints;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.WithWebApiServer;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.events.EventsContract;
import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.registration.signup.fragment.LogInByUsernameFragment;
import unique.packagename.registration.signup.fragment.SignUpByLoginFragment;
import unique.packagename.registration.signup.fragment.SignUpCodeFragment;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.VersionManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest extends WithWebApiServer {

    private Context mContext;
    private RegistrationEndpoints mEndpoints;
    /**
     * The screen under test; open replaces it, and every helper acts on it.
     */
    private SignUpActivity mActivity;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mEndpoints = RegistrationEndpoints.of(sServer);
    }

    private void open(Intent intent) {
        mActivity = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        // Idling completes the first fragment transaction before any view is looked up.
        shadowOf(getMainLooper()).idle();
    }

    private void waitForToast(int text) throws InterruptedException {
        waitFor(() -> mContext.getString(text).equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the record means that a repeated identical toast, such as a wrong code twice in
        // a row, must appear again to satisfy the next wait.
        ShadowToast.reset();
    }

    private void waitForStarted(Class<? extends Activity> screen) throws InterruptedException {
        // Peeking waits without consuming the intent; the next line then consumes it and checks
        // its target class.
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        assertEquals(screen.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    private Fragment shown() {
        // Fragment transactions are committed asynchronously, so idling first makes the lookup
        // return the newest fragment.
        shadowOf(getMainLooper()).idle();
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
    }

    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String setting(String key) {
        return VippieApplication.getSettings().getEditor().get(key).getValue();
    }

    private void enterNumber(String iso, String number) {
        Spinner countries = (Spinner) mActivity.findViewById(R.id.country_spinner);
        // Selects the country by its adapter position for the ISO code, which sets the prefix used
        // for the typed number.
        countries.setSelection(((LoginCountryAdapter) countries.getAdapter()).findCountryPosByIso(iso));
        type(R.id.phone_number, number);
    }

    private void sendCode(RegistrationNumber number, String code) throws InterruptedException {
        mActivity.sendCode(number, code);
        // Calls sendCode on the activity directly and then advances the looper clock by one
        // second, running whatever was posted to run within that second.
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private static RegistrationNumber number(String preparedNumber) {
        RegistrationNumber number = new RegistrationNumber("pl", "48");
        // preparedNumber is set directly, skipping the parsing of the number field.
        number.preparedNumber = preparedNumber;
        return number;
    }

    private void createUsernameAccount(String login, String password, String email) throws Exception {
        // Creates the user-name account on the stub with a direct POST, without going through the
        // screens.
        new FastPostHttp().request(Arrays.asList(new BasicNameValuePair("un", login),
                new BasicNameValuePair("up", password), new BasicNameValuePair("em", email),
                new BasicNameValuePair("code", "-3")), sServer.getBaseUrl() + "/register.ashx");
    }

    @Test
    public void mainWithoutAccountOpensTheSignUpByNumberAndTheReferrerReachesTheReportAfterIt() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra(Intent.EXTRA_REFERRER, Uri.parse("referrer://tomas.r"));
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        // Without an account, Main starts SignUpActivity and finishes.
        assertTrue(main.isFinishing());
        open(next);
        assertNotNull(mActivity.findViewById(R.id.button_send_sms));

        RegistrationNumber number = number("48606000111");
        mActivity.fireSendSms(number);
        // The stub keeps the code it issued, and the test reads it back and sends it.
        waitFor(() -> mEndpoints.getIssuedCode("48606000111") != null);
        sendCode(number, mEndpoints.getIssuedCode("48606000111"));
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        // Main is built from the intent that sign-up started, which carries the referrer from the
        // first launch on to the report.
        Robolectric.buildActivity(Main.class, shadowOf(mActivity).getNextStartedActivity()).setup();
        waitFor(() -> VippieApplication.getSettings().hasReferred());
        assertTrue(ReferralEndpoints.of(sServer).getReferrals().stream()
                .anyMatch(referral -> referral.user.equals("sp48606000111") && referral.referrer.equals("tomas.r")));
    }

    @Test
    public void signUpByNumberWithTheSmsCodeStoresTheAccountAndOpensMain() throws Exception {
        open(SignUpActivity.newInstanceSignUpByPhoneNumber(mContext));
        enterNumber("pl", "0601 234 567");
        click(R.id.button_send_sms);
        waitFor(() -> shown() instanceof SignUpCodeFragment);
        // With "pl", "0601 234 567" becomes "+48601234567": the spaces and the leading 0 are
        // dropped and the country code is put in front.
        assertEquals("+48601234567", ((TextView) mActivity.findViewById(R.id.code_number)).getText().toString());

        // the SMS state poll finds the SMS delivered and shows the code screen again
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // A back stack of two shows that the code fragment was added a second time.
        waitFor(() -> mActivity.getSupportFragmentManager().getBackStackEntryCount() == 2);

        type(R.id.activation_code, mEndpoints.getIssuedCode("48601234567"));
        click(R.id.button_send_code);
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitForStarted(Main.class);

        // The user name is "sp" plus the digits, the display name is the digits without "+", and
        // the country ISO is stored as well.
        assertEquals("sp48601234567", setting("settings_key_user_name"));
        assertEquals("48601234567", setting("settings_key_display_name"));
        assertEquals("pl", setting("settings_key_country_iso"));
        Account account = new Account("sp48601234567", Authenticator.ACCOUNT_TYPE);
        // The same password is kept in the settings and in the AccountManager account.
        assertEquals(setting("settings_key_password"), AccountManager.get(mContext).getPassword(account));
        // with the account stored, the launcher stays on the home screen
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNotNull(main.findViewById(R.id.main_notification_settings));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void callMeAsksForACallbackAndWaitsOnTheCodeScreen() throws Exception {
        open(SignUpActivity.newInstanceSignUpByPhoneNumber(mContext));
        // a number the request is refused for stays on the number screen
        enterNumber("pt", "");
        click(R.id.button_call_me);
        waitForToast(R.string.registration_wrong_number);
        assertFalse(shown() instanceof SignUpCodeFragment);

        enterNumber("de", "01701234567");
        click(R.id.button_call_me);
        waitForToast(R.string.registration_callback_started);
        assertTrue(shown() instanceof SignUpCodeFragment);
        // "01701234567" under "de" is keyed as "491701234567": the leading 0 is dropped and 49 is
        // put in front.
        assertNotNull(mEndpoints.getIssuedCode("491701234567"));

        // a second "call me" for the number sends nothing and leaves no dialog up
        mActivity.onBackPressed();
        click(R.id.button_call_me);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shown() instanceof SignUpCodeFragment);
    }

    @Test
    public void neverGotTheSmsSendsTheReport() throws Exception {
        open(SignUpActivity.newInstanceSignUpByPhoneNumber(mContext));
        // Opens the code screen directly, without sending an SMS.
        mActivity.openSignUpCodeFragment(number("48602000111"));
        shown();
        type(R.id.never_got_email, "ann@example.com");
        click(R.id.button_never_got);
        waitForToast(R.string.registration_we_will_get);
        // The stub stores the e-mail from the report under the number.
        assertEquals("ann@example.com", mEndpoints.getNeverGotReport("48602000111"));
    }

    @Test
    public void logInByUsernameStoresTheOnNetAccountAndRefusesAWrongPassword() throws Exception {
        createUsernameAccount("ann", "Secret1", "ann@example.org");
        mEndpoints.activate("ann");
        open(SignUpActivity.newInstanceSignUpByEmailOrUsername(mContext));
        // typed in lowercase; a letter without case stays as it is
        type(R.id.username, "Ann\u540d");
        assertEquals("ann\u540d", ((EditText) mActivity.findViewById(R.id.username)).getText().toString());
        type(R.id.username, "Ann");
        type(R.id.password, "nope");
        click(R.id.button_continue);
        // The wrong password is refused with a toast and no screen is started.
        waitForToast(R.string.registration_wrong_user_pass);

        type(R.id.password, "Secret1");
        click(R.id.button_continue);
        waitForStarted(Main.class);
        assertEquals("ann", setting("settings_key_user_name"));
        assertEquals("Secret1", setting("settings_key_password"));
        // An off-net user name, the login with "-offnet" added, is stored next to the login.
        assertEquals("ann-offnet", setting("settings_offnet_key_user_name"));
        assertEquals(1, AccountManager.get(mContext).getAccountsByType(Authenticator.ACCOUNT_TYPE).length);
        // the account's events sync is switched on with the build's period, and one sync is asked for
        Account account = new Account("ann", Authenticator.ACCOUNT_TYPE);
        assertTrue(ContentResolver.getSyncAutomatically(account, EventsContract.AUTHORITY));
        assertEquals(VersionManager.EVENTS_SYNC_PERIOD,
                ContentResolver.getPeriodicSyncs(account, EventsContract.AUTHORITY).get(0).period);
        assertEquals(1, ShadowContentResolver.getStatus(account, EventsContract.AUTHORITY).syncRequests);
    }

    @Test
    public void registerByUsernameShowsTheActivationDialogThenThePrefilledLogin() throws Exception {
        open(SignUpActivity.newInstanceSignUpByPhoneNumber(mContext));
        click(R.id.sign_up_by_username);
        assertTrue(shown() instanceof SignUpByLoginFragment);
        type(R.id.username, "bob");
        type(R.id.password, "pw1");
        type(R.id.email, "bob@example.com");
        click(R.id.button_register);
        // The reply arrives asynchronously, so the test waits for a showing AlertDialog before
        // pressing its button.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shown() instanceof LogInByUsernameFragment);
        // The login screen is prefilled with the user name and password typed at registration.
        assertEquals("bob", ((EditText) mActivity.findViewById(R.id.username)).getText().toString());
        assertEquals("pw1", ((EditText) mActivity.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void termsPrivacyAndForgotPasswordOpenTheirPages() {
        open(SignUpActivity.newInstanceSignUpByEmailOrUsername(mContext));
        for (int link : new int[]{R.id.sign_up_terms, R.id.sign_up_privacy}) {
            click(link);
            Intent intent = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(SimpleWebView.class.getName(), intent.getComponent().getClassName());
            SimpleWebView page = Robolectric.buildActivity(SimpleWebView.class, intent).setup().get();
            WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            // Both the terms link and the privacy link open SimpleWebView, and each loads the same
            // privacy-policy page.
            assertEquals("https://www.provider.example/en/privacypolicy", shadowOf(web).getLastLoadedUrl());
        }
        click(R.id.sign_up_by_forgot_password);
        // Forgot-password opens a browser ACTION_VIEW intent rather than the in-app web view.
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://203.0.113.10/VUP/ResetPassword", browser.getDataString());
    }

    @Test
    public void numberRepliesOfTheServerRules() throws Exception {
        open(SignUpActivity.newInstanceSignUpByPhoneNumber(mContext));
        mActivity.fireSendSms(number("4812"));
        // The server refuses the too-short "4812" as a wrong number.
        waitForToast(R.string.registration_wrong_number);

        RegistrationNumber number = number("48603000111");
        mActivity.fireSendSms(number);
        waitFor(() -> shown() instanceof SignUpCodeFragment);
        // The activity records the number the SMS went to.
        assertTrue(mActivity.wasSmsSent("48603000111"));
        sendCode(number, "x");
        waitForToast(R.string.registration_wrong_authorisation_code);
        sendCode(number, "y");
        waitForToast(R.string.registration_wrong_authorisation_code);
        sendCode(number, "z");
        // The first two wrong codes give the wrong-code toast, and the third gives the
        // too-many-attempts toast.
        waitForToast(R.string.registration_too_many_authorisation_attempts);

        // asking again for the number with the SMS pending sends none; the device asks for two
        // more codes, then one too many
        mActivity.fireSendSms(number);
        mActivity.fireSendSms(number("48603000222"));
        // Waiting for each issued code makes each request finish before the next one is made.
        waitFor(() -> mEndpoints.getIssuedCode("48603000222") != null);
        mActivity.fireSendSms(number("48603000333"));
        waitFor(() -> mEndpoints.getIssuedCode("48603000333") != null);
        mActivity.fireSendSms(number("48603000444"));
        waitForToast(R.string.registration_too_many_sms_request_from_the_same_device);
    }

    @Test
    public void anAccountActivatedOnThisDeviceSignsInAgainWithoutCode() throws Exception {
        open(SignUpActivity.newInstanceSignUpByPhoneNumber(mContext));
        RegistrationNumber number = number("48604000111");
        mActivity.fireSendSms(number);
        waitFor(() -> mEndpoints.getIssuedCode("48604000111") != null);
        sendCode(number, mEndpoints.getIssuedCode("48604000111"));
        waitForStarted(Main.class);
        String password = setting("settings_key_password");
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The stored password is cleared, so the second sign-in has to obtain it again.
        editor.get("settings_key_password").setValue("");
        editor.commit();

        open(SignUpActivity.newInstanceSignUpByPhoneNumber(mContext));
        mActivity.fireSendSms(number);
        // For a number already activated on this device, asking for an SMS leads straight to Main
        // without a code, and the earlier password is stored again.
        waitForStarted(Main.class);
        assertEquals(password, setting("settings_key_password"));
    }

    @Test
    public void usernameRepliesAndConnectionErrors() throws Exception {
        createUsernameAccount("carl", "pw", "carl@example.com");
        open(SignUpActivity.newInstanceSignUpByPhoneNumber(mContext));
        // Empty country and ISO, because these flows use no phone number.
        RegistrationNumber none = new RegistrationNumber("", "");
        mActivity.register(new RegistrationParameters("dave", "pw", "dave-at-example", ""), none);
        // An e-mail without "@" is refused.
        waitForToast(R.string.registration_incorrect_email);
        mActivity.register(new RegistrationParameters("carl", "pw", "dave@example.com", ""), none);
        waitFor(() -> "This Sample Phone username is already taken.".equals(ShadowToast.getTextOfLatestToast()));
        mActivity.register(new RegistrationParameters("dave", "pw", "carl@example.com", ""), none);
        waitForToast(R.string.registration_used_email);
        mActivity.logIn("carl", "pw", none);
        // This account was created but never activated, unlike the one in the user-name login
        // test.
        waitForToast(R.string.registration_not_activated);

        // nothing answers: both flows tell of the connection
        System.setProperty("webapi.base", "http://127.0.0.1:1");
        // The servers provider is reset after the property change, and the finally block puts the
        // stub's base URL back so that later tests reach the stub.
        VippieApplication.getWAServersProvider().reset();
        try {
            mActivity.logIn("carl", "pw", none);
            waitForToast(R.string.registration_problem_with_internet_connection);
            mActivity.fireSendSms(number("48605000111"));
            waitForToast(R.string.registration_problem_with_internet_connection);
        } finally {
            System.setProperty("webapi.base", sServer.getBaseUrl());
        }
    }
}

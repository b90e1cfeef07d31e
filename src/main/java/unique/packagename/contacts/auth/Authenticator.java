/*
 * Implements the app's Android account authenticator, which AuthenticatorService hands to the
 * system. registerAppAccount creates or updates the account for a login, stores the SIP password
 * as the account's auth token and, when enabled, turns on the events sync. When the system calls
 * addAccount, the user is sent to sign-up. getAuthToken returns the stored token without
 * contacting any server.
 */
package unique.packagename.contacts.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import unique.packagename.events.EventsContract;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.util.VersionManager;

/**
 * The app's Android account (res/xml/authenticator.xml, run by {@link AuthenticatorService}): one
 * account per signed-up login, with its password and, as its auth token, the SIP password.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    public static final String ACCOUNT_TYPE = "unique.packagename.account";

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    /** Adds the login's account, or gives the existing one the new passwords, and syncs its events. */
    public static void registerAppAccount(Context context, String login, String password, String sipPassword) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(login, ACCOUNT_TYPE);
        // addAccountExplicitly returns false when the account already exists or cannot be added.
        // In that case an existing login keeps its account and only its password is replaced.
        if (!accountManager.addAccountExplicitly(account, password, null)) {
            accountManager.setPassword(account, password);
        }
        // The token type is the account type itself, and getAuthToken reads it back under the same
        // type with peekAuthToken.
        accountManager.setAuthToken(account, ACCOUNT_TYPE, sipPassword);
        // the account's events (the call log and the texts) come from the history sync
        if (VersionManager.EVENTS_SYNC_ENABLE) {
            ContentResolver.setSyncAutomatically(account, EventsContract.AUTHORITY, true);
            // Besides syncing on changes, the history sync also runs periodically, every
            // EVENTS_SYNC_PERIOD seconds, with no extras.
            ContentResolver.addPeriodicSync(account, EventsContract.AUTHORITY, Bundle.EMPTY,
                    VersionManager.EVENTS_SYNC_PERIOD);
            EventsSyncService.startService(context);
        }
    }

    /** An account is added by signing up. */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Bundle result = new Bundle();
        // Does not create the account itself: it returns the sign-up screen as KEY_INTENT for the
        // system to launch.
        result.putParcelable(AccountManager.KEY_INTENT, SignUpActivity.newInstanceSignUpByPhoneNumber(mContext));
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // Answers from the cached token and ignores authTokenType; if no token was stored, the
        // result holds null and no sign-in is attempted.
        result.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(mContext).peekAuthToken(account, ACCOUNT_TYPE));
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // The account claims no features, so every feature query is answered false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}

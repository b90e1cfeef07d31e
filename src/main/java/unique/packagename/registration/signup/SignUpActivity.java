/*
 * Runs the sign-up and log-in screens, by phone number or by username and email, swapping
 * fragments in one container. Fragments call the public methods here, which pass work to
 * SignUpByNumberHandler or SignUpByUsernameHandler and show progress dialogs. The handlers report
 * back through ISignUpByNumberStateProvider, which this activity implements, and through an
 * anonymous ISignUpByUsernameStateProvider. Each callback dismisses the progress dialog, then
 * shows a toast or opens the next screen. On success, setUserDataAndGo saves the credentials,
 * registers the account, starts Main and closes the sign-up task. Both handlers must exist before
 * any fragment acts, and the number handler is opened in onCreate and closed in onDestroy.
 */
package unique.packagename.registration.signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.registration.DeviceId;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.signup.action.ISignUpByNumberStateProvider;
import unique.packagename.registration.signup.action.ISignUpByUsernameStateProvider;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.action.SignUpByUsernameHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.registration.signup.fragment.LogInByUsernameFragment;
import unique.packagename.registration.signup.fragment.SignUpByLoginFragment;
import unique.packagename.registration.signup.fragment.SignUpByNumberFragment;
import unique.packagename.registration.signup.fragment.SignUpCodeFragment;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StringUtils;

/**
 * The activity is its own number-flow listener, so onCreate passes "this" twice to
 * SignUpByNumberHandler: once as the context and once as the state provider.
 */
public class SignUpActivity extends FragmentActivity implements ISignUpByNumberStateProvider {

    private static final String TAG = FragmentActivity.class.getSimpleName();

    /**
     * The activity-level progress dialog; at most one exists at a time. showProgressDialog creates
     * it only when this is null, and cancelProgressDialog resets it to null so the next show
     * builds a new one.
     */
    private ProgressDialog mProgress;
    private Fragment currentFragment = new Fragment();


    /**
     * Intent extra naming which screen onCreate opens first; its values are the two START_
     * constants below.
     */
    private static final String EXTRA_START_FRAGMENT = "EXTRA_START_FRAGMENT";
    /**
     * Also the default for getIntExtra, so an intent without the extra opens the phone-number
     * screen.
     */
    private static final int START_PHONE_NUMBER_FRAGMENT = 0;
    private static final int START_EMAIL_OR_USERNAME_FRAGMENT = 1;
    /**
     * Created and opened in onCreate and closed in onDestroy; every number-flow call from this
     * activity relies on that window.
     */
    private SignUpByNumberHandler signUpByNumberHandler;
    /**
     * Rebuilt in onRequestPermissionsResult as well as in onCreate; register and logIn always use
     * whichever instance was assigned last.
     */
    private SignUpByUsernameHandler signUpByUsernameHandler;
    /** The number of the last "call me" request; its code screen opens once the call is started. */
    private RegistrationNumber mCallbackNumber;

    /**
     * For example, this puts 0 under EXTRA_START_FRAGMENT, and onCreate matches 0 to
     * openSignUpByNumberFragment.
     */
    public static Intent newInstanceSignUpByPhoneNumber(Context context) {
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra(EXTRA_START_FRAGMENT, START_PHONE_NUMBER_FRAGMENT);
        return intent;
    }

    /**
     * Puts 1 under the extra, so onCreate opens the login screen with blank parameters and a blank
     * number.
     */
    public static Intent newInstanceSignUpByEmailOrUsername(Context context) {
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra(EXTRA_START_FRAGMENT, START_EMAIL_OR_USERNAME_FRAGMENT);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_activity);
        // Both handlers are built before the switch opens a screen, because the public methods a
        // screen can reach (sendCode, fireSendSms, register, logIn) dereference them.
        signUpByNumberHandler = new SignUpByNumberHandler(this, this);
        // A fresh device id is generated for each open; the close in onDestroy pairs with this
        // call.
        signUpByNumberHandler.open(DeviceId.generateVippieRegistrationLikeUdidNew(this));
        signUpByUsernameHandler = new SignUpByUsernameHandler(this, createSignUpByUsernameStateProvider());
        // Any value other than 0 or 1 reaches default and opens no fragment, which leaves the
        // container empty.
        switch (getIntent().getIntExtra(EXTRA_START_FRAGMENT, START_PHONE_NUMBER_FRAGMENT)) {
            case START_PHONE_NUMBER_FRAGMENT:
                openSignUpByNumberFragment();
                break;
            case START_EMAIL_OR_USERNAME_FRAGMENT:
                // The login screen is given four empty strings and an empty number.
                // showAccountActivationInProgress later passes the same types filled with real
                // values.
                openLogInByUsernameFragment(new RegistrationParameters("","","",""), new RegistrationNumber("", ""));
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 5 is handled; a result for any other code does nothing.
        if (requestCode == 5) {
            // An empty results array skips the grant check; the else branch below runs the same
            // setup as a full grant.
            if (grantResults.length > 0) {
                boolean isPermissionGranted = true;

                // A single non-granted entry clears the flag, so every permission must be granted.
                // For example, [GRANTED, DENIED] leads to finish().
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isPermissionGranted = false;
                    }
                }
                if (isPermissionGranted) {
                    // Repeats onCreate's setup: it opens the number handler again with a new
                    // device id, replaces the username handler and reopens the start screen.
                    signUpByNumberHandler.open(DeviceId.generateVippieRegistrationLikeUdidNew(this));
                    signUpByUsernameHandler = new SignUpByUsernameHandler(this, createSignUpByUsernameStateProvider());
                    switch (getIntent().getIntExtra(EXTRA_START_FRAGMENT, START_PHONE_NUMBER_FRAGMENT)) {
                        case START_PHONE_NUMBER_FRAGMENT:
                            openSignUpByNumberFragment();
                            break;
                        case START_EMAIL_OR_USERNAME_FRAGMENT:
                            openLogInByUsernameFragment(new RegistrationParameters("","","",""), new RegistrationNumber("", ""));
                            break;
                        default:
                            break;
                    }

                } else {
                    finish();
                }
            } else {
                signUpByNumberHandler.open(DeviceId.generateVippieRegistrationLikeUdidNew(this));
                signUpByUsernameHandler = new SignUpByUsernameHandler(this, createSignUpByUsernameStateProvider());
                switch (getIntent().getIntExtra(EXTRA_START_FRAGMENT, START_PHONE_NUMBER_FRAGMENT)) {
                    case START_PHONE_NUMBER_FRAGMENT:
                        openSignUpByNumberFragment();
                        break;
                    case START_EMAIL_OR_USERNAME_FRAGMENT:
                        openLogInByUsernameFragment(new RegistrationParameters("","","",""), new RegistrationNumber("", ""));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Every screen change goes through here. replace swaps whatever sits in R.id.contentFragment,
     * and commitAllowingStateLoss lets the commit run even after the activity state was saved, as
     * can happen when a callback lands late. A change committed that way can be lost if the
     * activity is later restored.
     */
    private void openFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.contentFragment, fragment);
        // openSignUpCodeFragment is the only caller that passes true. Back from the code screen
        // therefore returns to the previous screen, while the other screens replace each other
        // with no history.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
        currentFragment = fragment;
    }

    public void openSignUpByNumberFragment() {
        openFragment(SignUpByNumberFragment.newInstance(), false);
    }

    public void openLogInByUsernameFragment(RegistrationParameters registrationParameters, RegistrationNumber registrationNumber) {
        openFragment(LogInByUsernameFragment.newInstance(registrationParameters, registrationNumber), false);
    }

    public void openSignUpByLoginFragment() {
        openFragment(SignUpByLoginFragment.newInstance(), false);
    }

    /**
     * Opened from onSmsState, onSmsPending and onCallbackStarted, each time after the progress
     * dialog is dismissed.
     */
    public void openSignUpCodeFragment(RegistrationNumber registrationNumber) {
        openFragment(SignUpCodeFragment.newInstance(registrationNumber), true);
    }


    /**
     * The shared dialog stays up until a step-two outcome calls cancelProgressDialog, for example
     * onRedistrationStepTwoResponse, onWrongAuthorizationCode or onAccountActivated.
     */
    public void sendCode(RegistrationNumber number, String code) {
        showProgressDialog(R.string.profile_progress_title, R.string.please_wait);
        signUpByNumberHandler.registerStepTwo(number, code, false);
    }

    /**
     * The dialog is not cancelable and the activity keeps no reference to it. Only the handler it
     * is passed to can close it. This method and fireSendSms differ only in the second argument,
     * in this one keeping the number for the code screen and in fireSendSms also showing mProgress.
     */
    public void registrationCall(RegistrationNumber number) {
        // Stored before the request goes out, so the number is already set when onCallbackStarted
        // opens the code screen with it.
        mCallbackNumber = number;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SignUpActivity.this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(R.layout.layout_progress_dialog);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        signUpByNumberHandler.registerStepOne(number, SignUpByNumberHandler.REGISTRATION_CREATE_CODE_CALLBACK, false, alertDialog);
    }

    /**
     * Two dialogs appear here: mProgress, which the activity's callbacks dismiss, and the
     * non-cancelable AlertDialog, which only the handler holds.
     */
    public void fireSendSms(RegistrationNumber number) {
        showProgressDialog(R.string.profile_progress_title, R.string.please_wait);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SignUpActivity.this);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(R.layout.layout_progress_dialog);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        signUpByNumberHandler.registerStepOne(number, SignUpByNumberHandler.REGISTRATION_CREATE_CODE_SMS, false, alertDialog);
    }

    /**
     * Pure delegation to the number handler, keyed by the prepared string form of the number.
     */
    public boolean wasSmsSent(String preparedNumber) {
        return signUpByNumberHandler.wasSmsSent(preparedNumber);
    }

    /**
     * If a dialog is already open, this call changes nothing, even with a different title or
     * message. For example, calling sendCode while fireSendSms's dialog is still up keeps the
     * first dialog's text.
     */
    public void showProgressDialog(@StringRes int title, @StringRes int message) {
        if (null == mProgress) {
            mProgress = ProgressDialog.show(this, getText(title), getText(message));
        }
    }

    /**
     * Does nothing when no dialog is open, so each callback can call it without knowing whether a
     * dialog was shown.
     */
    protected void cancelProgressDialog() {
        if (null != mProgress) {
            mProgress.dismiss();
            mProgress = null;
        }
    }


    @Override
    public void onDestroy() {
        // Closes the handler opened in onCreate before the superclass runs its own teardown.
        signUpByNumberHandler.close();
        super.onDestroy();
    }

    @Override
    public void onNoAccountForNumber(RegistrationNumber number) {

    }

    @Override
    public void onRegistrationStepOneResponse() {
        // runOnUiThread moves the dialog change onto the main thread, whatever thread the handler
        // reports from; if the caller is already on the main thread, the Runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onRedistrationStepTwoResponse() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onAccountAlreadyExists(String login, String password, RegistrationNumber registrationNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                // An existing account is stored with an empty display name and empty offnet
                // credentials, so setUserDataAndGo falls back to the prepared number as the
                // display name.
                setUserDataAndGo(login, password, "", registrationNumber, "", "");
            }
        });
    }

    @Override
    public void onBadlyDeactivatedAccount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, "Badly deactivated account error", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onApiErrorSmsSentError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, R.string.registration_try_in_hour, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onWrongNumberSmsSentError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, R.string.registration_wrong_number, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBlacklistedNumberSmsSentError(RegistrationNumber registrationNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onConnectionError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void seServerInternalError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onUnknownError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onTooManySmsRequests(RegistrationNumber registrationNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, getText(R.string.registration_too_many_sms_request_from_the_same_device), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onWrongAuthorizationCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, getText(R.string.registration_wrong_authorisation_code), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onTooManyAuthorizationAttempts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, getText(R.string.registration_too_many_authorisation_attempts), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * onSmsState and onSmsPending lead to the same code screen; isSmsSent does not change the
     * outcome here.
     */
    @Override
    public void onSmsState(Boolean isSmsSent, final RegistrationNumber registrationNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                // The code screen is pushed onto the back stack, so Back returns to the number
                // screen.
                openSignUpCodeFragment(registrationNumber);
            }
        });
    }

    @Override
    public void onSmsPending(final RegistrationNumber registrationNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                openSignUpCodeFragment(registrationNumber);
            }
        });
    }

    @Override
    public void onAccountActivated(final String login, final String password, final RegistrationNumber registrationNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                // Same as onAccountAlreadyExists: the display name is empty, so the prepared
                // number, or failing that the login, becomes the display name.
                setUserDataAndGo(login, password, "", registrationNumber, "", "");
            }
        });
    }

    @Override
    public void onCallbackUsed(RegistrationNumber registrationNumber) {
        cancelProgressDialog();
    }

    @Override
    public void onFeedbackSent(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    Toast.makeText(SignUpActivity.this, getText(R.string.registration_we_will_get), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SignUpActivity.this, getText(R.string.registration_we_will_get_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onCallbackStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                // Opens the code screen for the number that registrationCall stored, since this
                // callback carries no number of its own.
                openSignUpCodeFragment(mCallbackNumber);
                Toast.makeText(SignUpActivity.this, getText(R.string.registration_callback_started), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAccountActivationError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onAlreadyExistNumberError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, getText(R.string.registration_already_exist_number), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAlreadyAssignedNumberError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this, getText(R.string.registration_already_assigned_number), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Example: if displayName is "" and preparedNumber is "555", the saved display name is "555".
     * If preparedNumber is also empty, the TextUtils check below stores the login instead.
     */
    protected void setUserDataAndGo(String login, String password, String displayName, RegistrationNumber registrationNumber, String offnetSipLogin, String offnetSipPassword) {
        if (StringUtils.isNullOrEmpty(displayName)) {
            displayName = registrationNumber.preparedNumber;
        }
        // Every key is set on one editor and written together by commit, before the profile and
        // account steps run.
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_user_name").setValue(login);
        editor.get("settings_key_password").setValue(password);
        editor.get("settings_offnet_key_user_name").setValue(offnetSipLogin);
        editor.get("settings_offnet_key_password").setValue(offnetSipPassword);
        editor.get("settings_key_country_code").setValue(registrationNumber.countryCode);
        editor.get("settings_key_country_iso").setValue(registrationNumber.countryIso);
        editor.get("settings_key_registration_username").setValue(registrationNumber.preparedNumber);
        if (TextUtils.isEmpty(displayName)) {
            editor.get("settings_key_display_name").setValue(login);
        } else {
            editor.get("settings_key_display_name").setValue(displayName);
        }
        editor.commit();
        // The login is also written to the user's profile and committed, separately from the
        // settings.
        UserProfileProvider.getMyProfile().edit()
                .setLogin(login)
                .commit();

        // Registers the device account with the login and passes the password in both password
        // arguments.
        Authenticator.registerAppAccount(this, login, password, password);
        // the launch intent's extras (the install referrer) reach the referral report of Main
        final Intent intent = new Intent(SignUpActivity.this, Main.class).putExtras(getIntent());
        // CLEAR_TOP together with finishAffinity closes this activity and the activities below it
        // that share its affinity, so Back from Main does not return to sign-up.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ActivityCompat.finishAffinity(SignUpActivity.this);
    }

    /**
     * The outcome arrives through the provider built in createSignUpByUsernameStateProvider, for
     * example onAccount, onWaitingForActivation or onWrongEmail.
     */
    public void register(RegistrationParameters registrationParameters, RegistrationNumber registrationNumber) {
        signUpByUsernameHandler.register(registrationParameters, registrationNumber);
    }

    /**
     * This activity is passed as the context, together with the credentials and the number, to the
     * username handler.
     */
    public void logIn(String login, String password, RegistrationNumber registrationNumber) {
        signUpByUsernameHandler.loginWithVippieIdFP(this, login, password, registrationNumber);
    }

    /**
     * The anonymous provider keeps its own mProgress, separate from the activity's field. onStart
     * shows that dialog and onEnd cancels it, while showProgressDialog and cancelProgressDialog
     * touch only the activity's dialog, as in onNotActivated.
     */
    private ISignUpByUsernameStateProvider createSignUpByUsernameStateProvider() {
        return new ISignUpByUsernameStateProvider() {
            private ProgressDialog mProgress;

            @Override
            public void onAccount(final String login, final String password, final String displayName, final RegistrationNumber registrationNumber, final String offnetSipLogin, final String offnetSipPassword) {
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is queued before setUserDataAndGo starts Main and finishes the
                        // activity.
                        Toast.makeText(SignUpActivity.this, getText(R.string.registration_activated_account), Toast.LENGTH_LONG).show();
                        setUserDataAndGo(login, password, displayName, registrationNumber, offnetSipLogin, offnetSipPassword);
                    }
                });
            }

            @Override
            public void onStart() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each onStart assigns a new dialog to the provider's field, and onEnd
                        // then cancels whichever dialog the field holds.
                        mProgress = ProgressDialog.show(SignUpActivity.this, getText(R.string.profile_progress_title), getText(R.string.registration_loging_in));
                    }
                });
            }

            @Override
            public void onEnd() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With the null and isShowing checks, onEnd works without a prior onStart
                        // or after the dialog has closed; the field is cleared in every case.
                        if (null != mProgress && mProgress.isShowing()) {
                            mProgress.cancel();
                        }
                        mProgress = null;
                    }
                });
            }

            @Override
            public void onWrongUserPass() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SignUpActivity.this, getText(R.string.registration_wrong_user_pass), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onUsedVippieId(String vippieId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The message string takes the app name as its format argument.
                        String result = getString(R.string.registration_used_vippie_id,getString(R.string.app_name));
                        Toast.makeText(SignUpActivity.this, result, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onUsedEmail(String email) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SignUpActivity.this, getText(R.string.registration_used_email), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onConnectionError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SignUpActivity.this, getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onWrongEmail(String email) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SignUpActivity.this, getText(R.string.registration_incorrect_email), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onUnknownError() {

            }

            @Override
            public void onWaitingForActivation(final RegistrationParameters registrationParameters, final RegistrationNumber registrationNumber) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Keeps the same parameters and number, so a positive answer in the dialog
                        // can rebuild the login screen from them.
                        showAccountActivationInProgress(registrationParameters, registrationNumber);
                    }
                });
            }

            @Override
            public void onNotActivated() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This clears the activity's dialog, not the provider's own mProgress,
                        // which onEnd handles.
                        cancelProgressDialog();
                        Toast.makeText(SignUpActivity.this, getText(R.string.registration_not_activated), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void seServerInternalError() {

            }

            @Override
            public void onBadlyDeactivatedAccount() {

            }

            @Override
            public void onTooManyDevices() {

            }
        };
    }

    /**
     * The positive button replaces the current screen with a login screen built from the given
     * parameters and number; the negative button only closes the dialog. setLayout is applied to
     * the window after show() and sets it to full width, with the height wrapping the content.
     */
    protected void showAccountActivationInProgress(final RegistrationParameters registrationParameters, final RegistrationNumber registrationNumber) {
        RegistrationDialogProvider.getAccountActivationInProgressDialog(this, new RegistrationDialogProvider.DialogListener() {
            @Override
            public void onPositive(DialogInterface dialogInterface, Object... data) {
                openLogInByUsernameFragment(registrationParameters, registrationNumber);
                dialogInterface.dismiss();
            }

            @Override
            public void onNegative(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        }).show().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}

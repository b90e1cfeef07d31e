/*
 * Shows the username login form, prefilled from the RegistrationParameters and RegistrationNumber
 * in its arguments, and hands the entered credentials and chosen country to SignUpActivity. It
 * must be created through newInstance so that onViewCreated finds both parcelables. The country
 * spinner starts on the number's ISO code, or on the SIM's country when that is empty. Its
 * selection at the moment of pressing continue builds the RegistrationNumber that is sent. The
 * username field rewrites uppercase input to lowercase, and other links open the terms, privacy
 * and password reset pages.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.registration.signup.LoginCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

public class LogInByUsernameFragment extends Fragment {
    private static final String TAG = LogInByUsernameFragment.class.getSimpleName();
    /**
     * Argument keys for the two parcelables that newInstance writes and onViewCreated reads.
     */
    private static final String KEY_REGISTRATION_PARAMETERS = "KEY_REGISTRATION_PARAMETERS";
    private static final String KEY_REGISTRATION_NUMBER = "KEY_REGISTRATION_NUMBER";
    private EditText username;
    private EditText password;
    private LoginCountryAdapter countriesAdapter;

    private Spinner countriesSpinner;

    public static LogInByUsernameFragment newInstance(RegistrationParameters registrationParameters, RegistrationNumber number) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_REGISTRATION_PARAMETERS, registrationParameters);
        args.putParcelable(KEY_REGISTRATION_NUMBER, number);
        LogInByUsernameFragment registrationFragment = new LogInByUsernameFragment();
        registrationFragment.setArguments(args);
        return registrationFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.log_in_by_username_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requires the arguments set by newInstance, because both values are dereferenced below
        // without a null check.
        RegistrationParameters registrationParameters = getArguments().getParcelable(KEY_REGISTRATION_PARAMETERS);
        RegistrationNumber registrationNumber = getArguments().getParcelable(KEY_REGISTRATION_NUMBER);

        /// for Vippie_ID
        username = (EditText) view.findViewById(R.id.username);
        username.setText(registrationParameters.user);

        view.findViewById(R.id.sign_up_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLegalWebView();
            }
        });
        view.findViewById(R.id.sign_up_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicyWebView();
            }
        });

        /// forces lowercase input

        username.addTextChangedListener(new TextWatcher() {
            // changeCase marks that the next text change comes from this watcher's own setText.
            // start keeps the cursor position captured before that rewrite so it can be restored
            // afterwards.
            public boolean changeCase = false;
            int start = 0;


            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // During the watcher's own rewrite the cursor is not captured again, so start
                // keeps the position from the user's last edit.
                if (!changeCase) {
                    start = username.getSelectionStart();
                }
            }

            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            public void afterTextChanged(Editable editable) {
                // This branch runs for the change made by setText: it puts the cursor back at the
                // saved position, since setText would otherwise move it, and then clears the flag.
                if (changeCase) {
                    username.setSelection(start);
                    changeCase = false;
                }
                char[] chars = editable.toString().toCharArray();
                for (char c : chars) {
                    // An uppercase letter triggers a rewrite of the whole text in lowercase.
                    if (Character.isUpperCase(c)) {
                        changeCase = true;
                        // setText re-enters this watcher while changeCase is already true. The
                        // nested call therefore restores the cursor, and because the text is now
                        // all lowercase it does not rewrite it again.
                        username.setText(editable.toString().toLowerCase());
                        break;
                    }
                }
            }
        });


        password = (EditText) view.findViewById(R.id.password);
        password.setText(registrationParameters.password);

        view.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistrationNumber number = getRegistrationNumber();
                // The username is lowercased again on submit. This covers the prefilled value,
                // which is set before the watcher is attached and so is never rewritten.
                logIn(username.getText().toString().toLowerCase(), password.getText().toString(),
                        number);
            }
        });

        countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
        // Must come after the spinner lookup, because setupCountriesSpiner sets the spinner's
        // adapter and initial selection.
        setupCountriesSpiner(registrationNumber);

        // Hides the phone sign-up and email login entries on this screen.
        view.findViewById(R.id.sign_up_by_phone_number).setVisibility(View.GONE);
        view.findViewById(R.id.login_by_email).setVisibility(View.GONE);

        TextView signUpText = (TextView) view.findViewById(R.id.signn_up_text);
        signUpText.setText(getResources().getString(R.string.sign_up_text2));

        view.findViewById(R.id.login_by_email).
                setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() instanceof SignUpActivity) {
                                    ((SignUpActivity) getActivity()).openSignUpByLoginFragment();
                                }
                            }
                        }
                );

        view.findViewById(R.id.sign_up_by_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the password reset page in an external browser through ACTION_VIEW.
                intent.setData(Uri.parse("http://203.0.113.10/VUP/ResetPassword"));
                startActivity(intent);
            }
        });
    }

    /**
     * Opens the in-app SimpleWebView outside the registered-user scope, with zooming forced.
     * openPrivacyPolicyWebView below builds the same intent.
     */
    protected void openLegalWebView() {
        final Intent intent = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(intent, false);
        SimpleWebView.setWebViewUri(intent, "https://www.provider.example/en/privacypolicy");
        SimpleWebView.setWebZoomingForce(intent, true);
        startActivity(intent);
    }

    protected void openPrivacyPolicyWebView() {
        final Intent intent = new Intent(getActivity(), SimpleWebView.class);
        SimpleWebView.setIsScopeOfRegisteredUser(intent, false);
        SimpleWebView.setWebViewUri(intent, "https://www.provider.example/en/privacypolicy");
        SimpleWebView.setWebZoomingForce(intent, true);
        startActivity(intent);
    }

    /**
     * Creates a fresh adapter on each call. An empty ISO code on the number falls back to the
     * SIM's country ISO from TelephonyManager.
     */
    protected void setupCountriesSpiner(RegistrationNumber number) {

        countriesAdapter = new LoginCountryAdapter(getActivity());
        countriesSpinner.setAdapter(countriesAdapter);
        if (TextUtils.isEmpty(number.countryIso)) {
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            setCountryFromIso(tm.getSimCountryIso(), false);
        } else {
            setCountryFromIso(number.countryIso, false);
        }
    }


    /**
     * Selects the adapter position returned for the ISO code. isUserAction is passed to
     * Spinner.setSelection as its animate flag, so the initial setup does not animate.
     */
    protected void setCountryFromIso(String countryFromIso, boolean isUserAction) {
        int pos = countriesAdapter.findCountryPosByIso(countryFromIso);
        countriesSpinner.setSelection(pos, isUserAction);
    }

    private void logIn(String username, String password, RegistrationNumber number) {
        // Does nothing when the host activity is not a SignUpActivity, so the continue button then
        // has no effect.
        if (getActivity() instanceof SignUpActivity) {
            ((SignUpActivity) getActivity()).logIn(username, password, number);
        }
    }

    /**
     * Rebuilt on every press from the spinner's current selection, so it reflects the user's
     * latest choice rather than the number from the arguments. The constructor takes the ISO code
     * first, then the dialling code.
     */
    private RegistrationNumber getRegistrationNumber() {
        String countryCode = getChosenCountryCode();
        String countryIso = getChosenCountryIso();
        return new RegistrationNumber(countryIso, countryCode);
    }

    /**
     * Both getters read the selected position and rely on the adapter set in setupCountriesSpiner.
     */
    protected String getChosenCountryCode() {
        return countriesAdapter.getCountryCode(countriesSpinner.getSelectedItemPosition());
    }


    protected String getChosenCountryIso() {
        return countriesAdapter.getCountryIso(countriesSpinner.getSelectedItemPosition());
    }


}

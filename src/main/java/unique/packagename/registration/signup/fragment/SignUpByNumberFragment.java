/*
 * Lets the user pick a country, preselected from the SIM, and type a number. It then starts an SMS
 * or call activation through SignUpActivity, or switches to the username screens. Every action
 * builds a fresh RegistrationNumber from the spinner and the field at click time, with the calling
 * code put in front of the national digits.
 */
package unique.packagename.registration.signup.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import unique.packagename.R;
import unique.packagename.registration.signup.LoginCountryAdapter;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

/**
 * Sign-up by phone number: the country and the number, then an activation code by SMS or by a
 * call. Links lead to the username login and the username registration.
 */
public class SignUpByNumberFragment extends Fragment {

    private LoginCountryAdapter countriesAdapter;
    private Spinner countriesSpinner;
    /**
     * Kept as fields because getRegistrationNumber reads them after onViewCreated, from the click
     * listeners.
     */
    private EditText phoneNumber;

    public static SignUpByNumberFragment newInstance() {
        return new SignUpByNumberFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up_by_number_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final SignUpActivity activity = (SignUpActivity) getActivity();
        phoneNumber = (EditText) view.findViewById(R.id.phone_number);
        countriesSpinner = (Spinner) view.findViewById(R.id.country_spinner);
        // The adapter reads the country list file on the UI thread when the view is made. The
        // spinner uses it directly, so spinner positions are adapter positions.
        countriesAdapter = new LoginCountryAdapter(activity);
        countriesSpinner.setAdapter(countriesAdapter);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM's ISO code is matched in any case, and an unknown, empty or null one selects
        // position 0. Passing false skips the selection animation.
        countriesSpinner.setSelection(countriesAdapter.findCountryPosByIso(tm.getSimCountryIso()), false);

        view.findViewById(R.id.button_send_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.fireSendSms(getRegistrationNumber());
            }
        });
        view.findViewById(R.id.button_call_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the code comes with the call; the code screen opens once the call is started
                activity.registrationCall(getRegistrationNumber());
            }
        });
        view.findViewById(R.id.login_by_username).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the username login with empty fields but with the number as currently
                // entered.
                activity.openLogInByUsernameFragment(new RegistrationParameters("", "", "", ""), getRegistrationNumber());
            }
        });
        view.findViewById(R.id.sign_up_by_username).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openSignUpByLoginFragment();
            }
        });
    }

    /** The chosen country and the number as the web API takes it: calling code and national digits. */
    private RegistrationNumber getRegistrationNumber() {
        // Strips every non-digit, then the leading zeros, and prefixes the calling code. With code
        // 48 and "0 601-234", the digits are "0601234", then "601234", giving "48601234". An empty
        // field leaves just the calling code.
        int position = countriesSpinner.getSelectedItemPosition();
        RegistrationNumber number = new RegistrationNumber(countriesAdapter.getCountryIso(position),
                countriesAdapter.getCountryCode(position));
        number.preparedNumber = number.countryCode
                + phoneNumber.getText().toString().replaceAll("\\D", "").replaceFirst("^0+", "");
        return number;
    }
}

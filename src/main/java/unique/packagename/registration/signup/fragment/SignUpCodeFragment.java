/*
 * Takes the number chosen earlier from its arguments, shows it, and sends the typed code through
 * SignUpActivity.sendCode. The never-got button instead uses a new SignUpByNumberHandler to report
 * the number, this device's stored id and an e-mail address.
 */
package unique.packagename.registration.signup.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.registration.DeviceId;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;

/**
 * The activation code sent to the number (by SMS or a call). Without it the user can tell the
 * web API that no SMS came, with an e-mail address to be answered at.
 */
public class SignUpCodeFragment extends Fragment {

    private static final String KEY_REGISTRATION_NUMBER = "KEY_REGISTRATION_NUMBER";

    /**
     * This is the only way the number gets set. onViewCreated reads it from these arguments with
     * no fallback, so a fragment made without them fails when its view is created.
     */
    public static SignUpCodeFragment newInstance(RegistrationNumber number) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_REGISTRATION_NUMBER, number);
        SignUpCodeFragment fragment = new SignUpCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up_code_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final SignUpActivity activity = (SignUpActivity) getActivity();
        // The prepared number already starts with the calling code, so prefixing "+" shows it in
        // international form, e.g. "+48601234".
        final RegistrationNumber number = getArguments().getParcelable(KEY_REGISTRATION_NUMBER);
        final EditText code = (EditText) view.findViewById(R.id.activation_code);
        final EditText email = (EditText) view.findViewById(R.id.never_got_email);
        ((TextView) view.findViewById(R.id.code_number)).setText("+" + number.preparedNumber);

        view.findViewById(R.id.button_send_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only surrounding spaces are removed; otherwise the code is sent as typed.
                activity.sendCode(number, code.getText().toString().trim());
            }
        });
        view.findViewById(R.id.button_never_got).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is passed as both of the handler's arguments. The device id is
                // created and stored on first use, so repeated reports send the same one.
                new SignUpByNumberHandler(activity, activity).doNeverGot(number.preparedNumber,
                        DeviceId.generateVippieRegistrationLikeUdidNew(activity), email.getText().toString().trim());
            }
        });
    }
}

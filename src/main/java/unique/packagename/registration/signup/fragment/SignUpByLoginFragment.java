/*
 * Shows the username sign-up form. On the register button it hands what was typed to
 * SignUpActivity.register together with an empty number, and leaves the rest of the flow to the
 * activity.
 */
package unique.packagename.registration.signup.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import unique.packagename.R;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;

/**
 * Registration of a username account: username, password and e-mail address.
 */
public class SignUpByLoginFragment extends Fragment {

    public static SignUpByLoginFragment newInstance() {
        return new SignUpByLoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up_by_login_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up once and kept as finals for the click listener, which reads their
        // text at click time.
        final EditText username = (EditText) view.findViewById(R.id.username);
        final EditText password = (EditText) view.findViewById(R.id.password);
        final EditText email = (EditText) view.findViewById(R.id.email);
        view.findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed and lowercased with the default locale, so " User1 "
                // becomes "user1", and the same value is used as both the user and the display
                // name. The password is taken untrimmed and the e-mail trimmed.
                String user = username.getText().toString().trim().toLowerCase();
                // the login screen that follows picks the country from the SIM
                ((SignUpActivity) getActivity()).register(new RegistrationParameters(user,
                        password.getText().toString(), email.getText().toString().trim(), user),
                        new RegistrationNumber("", ""));
            }
        });
    }
}

package unique.packagename;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.tellfriend.ReferUtil;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.service.pjsip.SipStackStarter;
import unique.packagename.settings.SettingsNotificationsActivity;

/**
 * The launcher: the home screen once an account is stored, else the sign-up by phone number.
 */
public class Main extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AccountManager.get(this).getAccountsByType(Authenticator.ACCOUNT_TYPE).length == 0) {
            startActivity(SignUpActivity.newInstanceSignUpByPhoneNumber(this));
            finish();
            return;
        }
        setContentView(R.layout.main);
        SipStackStarter.start(this);
        findViewById(R.id.main_notification_settings).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsNotificationsActivity.class)));
        findViewById(R.id.main_tell_friend).setOnClickListener(
                v -> startActivity(new Intent(this, TellFriendActivity.class)));
        ReferUtil.checkRefering(this);
    }
}

package unique.packagename;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import unique.packagename.settings.SettingsNotificationsActivity;

/**
 * The launcher: the app's first screen.
 */
public class Main extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        findViewById(R.id.main_notification_settings).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsNotificationsActivity.class)));
    }
}

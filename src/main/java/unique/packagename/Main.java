package unique.packagename;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: the app's first screen.
 */
public class Main extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }
}

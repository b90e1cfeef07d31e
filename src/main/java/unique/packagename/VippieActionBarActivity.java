package unique.packagename;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's screens with an action bar: the screen's name is its title.
 */
public abstract class VippieActionBarActivity extends AppCompatActivity {

    /** The screen's name, shown as its title; null keeps the title it has. */
    public abstract String getName();

    /** Whether the screen belongs to a signed-in user's part of the app. */
    public boolean isActivityInScopeOfRegisteredUser() {
        return true;
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        String name = getName();
        if (name != null) {
            setTitle(name);
        }
    }
}

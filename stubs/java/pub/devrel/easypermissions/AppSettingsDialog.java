package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Small working replacement of the EasyPermissions dialog that offers the app's system settings
 * page, where a permanently denied permission can still be granted.
 */
public class AppSettingsDialog {

    private final Activity mActivity;

    private AppSettingsDialog(Activity activity) {
        mActivity = activity;
    }

    public void show() {
        // Fixed text and a plain startActivity here; the library's dialog takes its texts from the
        // builder and opens the settings page for a result.
        new AlertDialog.Builder(mActivity)
                .setMessage("This app needs the denied permissions. Grant them in the app settings.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> mActivity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", mActivity.getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static class Builder {
        private final Activity mActivity;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(mActivity);
        }
    }
}

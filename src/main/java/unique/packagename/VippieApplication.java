package unique.packagename;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import unique.packagename.features.FeaturesManager;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.IWebApiServersProvider;
import unique.packagename.util.VersionManager;
import unique.packagename.util.WebApiServersProvider;

public class VippieApplication extends Application {

    private static VippieApplication sInstance;
    private static AndroidSettings sSettings;
    private static IWebApiServersProvider sWAServersProvider;
    private static FeaturesManager sFeaturesManager;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sSettings = new AndroidSettings(this);
        sWAServersProvider = new WebApiServersProvider();
        VersionManager.init(this);
        sFeaturesManager = new FeaturesManager();
    }

    public static Context getContext() {
        return sInstance;
    }

    public static AndroidSettings getSettings() {
        return sSettings;
    }

    public static IWebApiServersProvider getWAServersProvider() {
        return sWAServersProvider;
    }

    public static String getAppVersion() {
        return VersionManager.getAppVersion();
    }

    public static FeaturesManager getFeaturesManager() {
        return sFeaturesManager;
    }

    /** Offers a contact's numbers (or addresses) to pick; the listener hears the index picked. */
    public static AlertDialog showContactNumbersDialog(Context context, String title, String[] items,
                                                       DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setItems(items, listener).show();
    }
}

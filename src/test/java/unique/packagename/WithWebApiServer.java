package unique.packagename;

import com.voipswitch.settings.Settings;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.IOException;

import stubserver.WebApiServer;
import unique.packagename.settings.SettingsEditor;

/**
 * Starts the web API stand-in server for a test class and points the app at it.
 */
public abstract class WithWebApiServer {

    protected static WebApiServer sServer;

    @BeforeClass
    public static void startServer() throws IOException {
        sServer = new WebApiServer().start();
        System.setProperty("webapi.base", sServer.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("webapi.base");
        sServer.stop();
    }

    /** Stores the account's credentials, which the requests to the web API carry. */
    protected static void storeCredentials(String login) {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.setSetting(Settings.KEY_USER_NAME, login);
        editor.setSetting(Settings.KEY_PASSWORD, "secret");
        editor.commit();
    }
}

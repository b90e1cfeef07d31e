package unique.packagename;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.voipswitch.settings.Settings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.WebApiServer;
import unique.packagename.events.EventsContract;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.settings.SettingsEditor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /** Runs the main looper until the condition holds (the replies come on other threads); fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** An incoming event of the history as the server keeps it: a call, or a text when data1 is given. */
    protected static Map<String, Object> historyEvent(String number, long timestamp, String name, String data1) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", data1 == null ? 1 : 2);
        event.put("number", number);
        event.put("timestamp", timestamp);
        event.put("direction", 1);
        event.put("display_name", name);
        event.put("data1", data1);
        return event;
    }

    /**
     * Runs the account's events sync as Android's sync manager does: it binds the sync service,
     * starts a sync through the adapter's binder and waits for its end; the main looper then
     * delivers what the sync broadcast.
     */
    protected static void runEventsSync(Account account) throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(EventsSyncService.class)
                .onBind(new Intent("android.content.SyncAdapter")));
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, EventsContract.AUTHORITY, account, new Bundle());
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

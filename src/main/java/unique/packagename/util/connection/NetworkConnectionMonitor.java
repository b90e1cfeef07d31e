/*
 * The last known state lives in mConnected, which init() reads before registering the receiver, so
 * later broadcasts compare against a real value. On each connectivity broadcast the receiver reads
 * the state again from ConnectivityManager and calls the listeners, in the order they were added,
 * only when it differs. The listeners sit in a copy-on-write list, so a listener added during a
 * notification does not disturb the running loop. release() unregisters the receiver and drops all
 * listeners, so it must follow init(): Android throws when unregistering a receiver that was never
 * registered.
 */
package unique.packagename.util.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the network connection from init() to release() and tells the listeners each time it
 * is gained or lost (not the state it has when the watch starts).
 */
public class NetworkConnectionMonitor implements INetworkConnectionMonitor {

    private final Context mContext;
    private final List<INetworkConnectionMonitorListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mConnected;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = isConnected();
            // A broadcast that repeats the stored state, such as one delivered right after
            // registering, is dropped here.
            if (connected != mConnected) {
                mConnected = connected;
                for (INetworkConnectionMonitorListener listener : mListeners) {
                    listener.onNetworkConnectionStateChanged(NetworkConnectionMonitor.this, connected, context);
                }
            }
        }
    };

    public NetworkConnectionMonitor(Context context) {
        mContext = context;
    }

    public void init() {
        mConnected = isConnected();
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addListener(INetworkConnectionMonitorListener listener) {
        mListeners.add(listener);
    }

    public void release() {
        mContext.unregisterReceiver(mReceiver);
        mListeners.clear();
    }

    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network counts as disconnected.
        return network != null && network.isConnected();
    }
}

package unique.packagename.util.connection;

import android.content.Context;

public interface INetworkConnectionMonitorListener {

    /** The device got (true) or lost (false) its network connection. */
    void onNetworkConnectionStateChanged(INetworkConnectionMonitor caller, boolean isNetworkConnected, Context context);
}

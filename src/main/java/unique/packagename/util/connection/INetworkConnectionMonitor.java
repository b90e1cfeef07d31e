package unique.packagename.util.connection;

/**
 * A watch of the device's network connection, named to its listeners when the connection changes.
 */
public interface INetworkConnectionMonitor {
}

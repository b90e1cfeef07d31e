/*
 * Declares how callers get the web API server, build method URIs and switch servers.
 */
package unique.packagename.util;

public interface IWebApiServersProvider {

    String getServer();

    void switchToTempProxy();

    void reset();

    String createUri(String method);

    void switchToNext(String currentImPath);
}

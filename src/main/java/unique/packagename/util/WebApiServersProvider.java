/*
 * Supplies the web API base address and builds request URIs by appending a method path to it. The
 * base comes from the system property webapi.base, or the built-in address when the property is
 * unset, and is read at construction and again on reset.
 */
package unique.packagename.util;

public class WebApiServersProvider implements IWebApiServersProvider {

    private String currentServer = "";

    public WebApiServersProvider() {
        currentServer = defaultServer();
    }

    /** The base address: the system property "webapi.base" when set (the stand-in server), else the given one. */
    private static String defaultServer() {
        return System.getProperty("webapi.base", "https://api.samplephone.example");
    }

    @Override
    public String getServer() {
        // A base that is the text "null" is reported as empty here.
        if ("null".equals(currentServer)) {
            return "";
        }
        return currentServer;
    }

    @Override
    public void switchToTempProxy() {
    }


    @Override
    public void reset() {
        currentServer = defaultServer();
    }

    @Override
    public String createUri(String method) {
        // Rejects full addresses, then joins with no separator, so method must bring its own
        // leading slash.
        validateMethod(method);
        return currentServer + method;
    }

    protected void validateMethod(String method) {
        if(method.startsWith("http") || method.startsWith("www")) {
            throw new IllegalArgumentException("method can't contain full wa address");
        }
    }


    @Override
    public void switchToNext(String currentImPath) {
    }

}

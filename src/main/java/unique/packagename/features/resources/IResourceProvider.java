package unique.packagename.features.resources;

/**
 * Hears a text that the web API provides.
 */
public interface IResourceProvider {

    void onResource(String s);
}

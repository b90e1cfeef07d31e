/*
 * Holds only a photo shape enum with a single circle value.
 */
package unique.packagename.util.imageloader;

public class AppImageLoader {

    public enum TypePhoto {
        CIRCLE
    }
}

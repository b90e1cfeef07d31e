/*
 * Returns true for a null string or one of length zero.
 */
package unique.packagename.util;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}

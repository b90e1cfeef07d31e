/*
 * Makes random passwords for accounts created on the device, drawing each character from a fixed
 * alphabet with SecureRandom.
 */
package unique.packagename.registration;

import java.security.SecureRandom;

public class RegistrationUtils {

    private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int PASSWORD_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A new random password for an account made on this device. */
    public static String generatePass() {
        StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            // Each of the 12 picks is uniform over the 56 characters, which leave out l, o, I, O,
            // 0 and 1.
            password.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return password.toString();
    }
}

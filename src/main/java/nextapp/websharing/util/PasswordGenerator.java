package nextapp.websharing.util;

import java.security.SecureRandom;

/**
 * Generates random passwords that are easy to read out and type: letters and digits without the
 * look-alikes 0, O, 1, l and I.
 */
public class PasswordGenerator {

    private static final String CHARACTERS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();

    public static String generate(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            // Each character is an independent uniform draw from these 57; a length of 0 gives an
            // empty string.
            sb.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return sb.toString();
    }

    private PasswordGenerator() { }
}

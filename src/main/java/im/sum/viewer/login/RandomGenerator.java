package im.sum.viewer.login;

import java.security.SecureRandom;

/**
 * Random account passwords: each character an independent SecureRandom pick.
 */
public class RandomGenerator {

    private static final SecureRandom r = new SecureRandom();
    private static final char[] choices = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    public static String getSalt(int length) {
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            s.append(choices[r.nextInt(choices.length)]);
        }
        return s.toString();
    }
}

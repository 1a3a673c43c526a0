/*
 * Checks a password's form: "abc def" fails for the space and "abcde" for its length.
 */
package im.sum.chat;

public class LoginUtils {

    /**
     * A password is 6 to 64 characters with no white space.
     */
    public static boolean isPasswordCorrect(String password) {
        return password != null && password.matches("\\S{6,64}");
    }
}

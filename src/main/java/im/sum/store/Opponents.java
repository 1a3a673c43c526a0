/*
 * Keeps the app-wide last opponent in a static field and each account's current opponent in its
 * own instance. The two values are set separately and nothing here links them.
 */
package im.sum.store;

/**
 * Whom an account talks to now, and the last opponent app-wide.
 */
public class Opponents {

    private static volatile String opponent;
    private volatile String currentOpponent;

    public static void setOpponent(String login) {
        opponent = login;
    }

    public static String getOpponent() {
        return opponent;
    }

    public void setCurrentOpponent(String login) {
        currentOpponent = login;
    }

    public String getCurrentOpponent() {
        return currentOpponent;
    }
}

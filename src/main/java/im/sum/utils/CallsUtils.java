/*
 * Singleton that finds the first account, in the account manager's order, whose calls controller
 * reports a call in progress.
 */
package im.sum.utils;

import im.sum.store.Account;
import im.sum.store.SUMApplication;

/**
 * Which account a call belongs to.
 */
public class CallsUtils {

    private static final CallsUtils instance = new CallsUtils();

    public static CallsUtils getInstance() {
        return instance;
    }

    /** The account that is in a call now (the called one for an incoming call), or null. */
    public Account getViableCallAccount() {
        for (Account account : SUMApplication.app().getAccountManager().getAllAccounts()) {
            if (account.getCallsController().isInCall()) return account;
        }
        // Null when no account is in a call, including when there are no accounts.
        return null;
    }
}

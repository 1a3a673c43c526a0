/*
 * Keeps the list of accounts and which one is current. The first account added becomes current,
 * and nothing in this class changes it afterwards. Lookups by login scan the list in order.
 */
package im.sum.store;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's accounts; one of them is current (the one the screens work on).
 */
public class AccountsManager {

    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    private volatile Account currentAccount;

    public void addAccount(Account account) {
        accounts.add(account);
        if (currentAccount == null) {
            currentAccount = account;
        }
    }

    public Account getCurrentAccount() {
        return currentAccount;
    }

    public List<Account> getAllAccounts() {
        return accounts;
    }

    /**
     * @return the account logged in with this login, or null
     */
    public Account getAccount(String login) {
        int number = getAccountNumber(login);
        return number == -1 ? null : accounts.get(number);
    }

    public boolean isAccountInUse(String login) {
        Account account = getAccount(login);
        return account != null && !account.isEmpty();
    }

    /**
     * @return the index of the account with this login, or -1
     */
    public int getAccountNumber(String login) {
        for (int i = 0; i < accounts.size(); i++) {
            // A null login never matches, and logins are compared with equals, so case must match
            // too. If two accounts share a login, the first index wins.
            if (login != null && login.equals(accounts.get(i).getLogin())) {
                return i;
            }
        }
        return -1;
    }
}

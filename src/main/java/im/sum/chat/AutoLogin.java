/*
 * Stores saved logins as keys, with their sessions as string values, in the "autologin"
 * preferences file, which is read anew on each call. There is one entry per login, and writing a
 * login again replaces its session.
 */
package im.sum.chat;

import android.content.Context;
import android.content.SharedPreferences;

import im.sum.data_types.ContactsItem;
import im.sum.store.SUMApplication;

import java.util.Map;
import java.util.TreeMap;

/**
 * The logins saved for auto-login with their sessions, kept in the app's private preferences.
 */
public class AutoLogin {

    private static final AutoLogin instance = new AutoLogin();

    public static AutoLogin getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return SUMApplication.app().getSharedPreferences("autologin", Context.MODE_PRIVATE);
    }

    public int getSavedAccounts() {
        // Counts every key in the file.
        return preferences().getAll().size();
    }

    public boolean isEmpty() {
        return getSavedAccounts() == 0;
    }

    public boolean isAccountSaved(String login) {
        return login != null && preferences().contains(login);
    }

    /**
     * @return the saved session of the login, or null
     */
    public String getSession(String login) {
        // A login that was never saved also gives null.
        return login == null ? null : preferences().getString(login, null);
    }

    /**
     * @return the first saved login (in text order) with its session, or null if none
     */
    public ContactsItem getFirstAccount() {
        // Copied into a TreeMap so the first entry is the smallest login in String order;
        // uppercase sorts before lowercase, so "Zed" comes before "amy".
        Map<String, ?> saved = new TreeMap<>(preferences().getAll());
        if (saved.isEmpty()) return null;
        Map.Entry<String, ?> first = saved.entrySet().iterator().next();
        return new ContactsItem(first.getKey(), String.valueOf(first.getValue()));
    }

    public void writeData(String login, String session) {
        if (login != null && session != null) {
            // A null login or session is ignored; commit writes synchronously before returning.
            preferences().edit().putString(login, session).commit();
        }
    }

    public void remove(String login) {
        preferences().edit().remove(login).commit();
    }
}

/*
 * Remembers, for the life of the process, each account login reported as logged in elsewhere as
 * well. A toast is posted to the main thread only the first time a login is added.
 */
package im.sum.controllers.messages.handlers;

import android.os.Handler;
import android.os.Looper;

import com.safeum.android.R;

import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.SToast;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accounts the server reported as logged in on another device as well; the user is told once per
 * account.
 */
public class DoubleDeviceAltHandler {

    private static final DoubleDeviceAltHandler INSTANCE = new DoubleDeviceAltHandler();

    /**
     * A concurrent key set: add returns true only once per login, so repeated or concurrent
     * reports show a single toast. The toast is posted to the main looper because add may be
     * called from any thread.
     */
    private final Set<String> logins = ConcurrentHashMap.newKeySet();

    public static DoubleDeviceAltHandler getInstance() {
        return INSTANCE;
    }

    public void add(Account account) {
        if (logins.add(String.valueOf(account.getLogin()))) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SToast.show(SUMApplication.app().getString(R.string.logged_in_on_another_device));
                }
            });
        }
    }
}

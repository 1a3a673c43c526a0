/*
 * Starts the phone book import again whenever the device contacts change.
 */
package im.sum.store.synchronization;

import android.database.ContentObserver;

import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class PhoneBookContentObserver extends ContentObserver {

    private static String TAG = PhoneBookContentObserver.class.getSimpleName();

    public PhoneBookContentObserver() {
        // With no Handler, onChange is called on the binder thread that delivers the change.
        super(null);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Log.d(TAG, "Phone book has been changed");
        // Skips the start while a run is in progress; the flag is set and cleared by
        // PhoneBookIntentService itself.
        if (!PhoneBookIntentService.isRunning) {
            Log.d(TAG, "PhoneBookIntentService started");
            SUMApplication.app().
                    startService(PhoneBookIntentService.getIntent(SUMApplication.app()));
        }
    }
}

/*
 * Links the app's phonebook table to the device contacts once contacts access is allowed. It
 * starts PhoneBookIntentService to fill an empty table, then keeps a PhoneBookContentObserver
 * registered on the contacts URI, so that later edits start the same service.
 */
package im.sum.store.synchronization;

import android.provider.ContactsContract;

import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.utils.Log;

public class ContactsSynchronization {
    private final static String TAG = ContactsSynchronization.class.getSimpleName();
    private SUMApplication context;
    private PhoneBookContentObserver contentObserver;

    public ContactsSynchronization(SUMApplication context) {
        this.context = context;
        this.contentObserver = new PhoneBookContentObserver();
    }

    public void configureDatabase() {
        // Does nothing until SumContract reports contacts access.
        if (SumContract.isAccessContacts()) {
            if (SyncUtils.isTableEmpty()) {
                createTableData();
            }
            // one registration for the app, however often this runs (each main screen, each grant)
            context.getContentResolver().unregisterContentObserver(contentObserver);
            // The true flag also reports changes under child URIs of the contacts URI, such as
            // single contacts.
            context.getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI,
                    true,
                    contentObserver);
        }

    }

    private void createTableData() {
        Log.d(TAG, "createTableData service started");
        context.startService(PhoneBookIntentService.getIntent(context));
    }
}

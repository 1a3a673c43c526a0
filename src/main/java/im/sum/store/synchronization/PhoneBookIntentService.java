/*
 * Rebuilds the local phonebook table from the contacts data returned by
 * ContactsItem.loadMapFromDb, in one batch per run. Each local row whose user name is in that map
 * is updated with the fresh values, each other row is deleted, and entries still in the map
 * afterwards are inserted. The batch is applied through PhonebookContentProvider. The static
 * isRunning flag, set in onStartCommand and cleared in onDestroy, lets PhoneBookContentObserver
 * avoid starting a run while one is active.
 */
package im.sum.store.synchronization;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.safeum.android.R;

import im.sum.chat.StartSyncIntentService;
import im.sum.configuration.IOUtils;
import im.sum.data_types.ContactsItem;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhoneBookIntentService extends IntentService {
     public final static String TAG = PhoneBookIntentService.class.getSimpleName();

    /**
     * Shared with PhoneBookContentObserver; true from the first start command until the service is
     * destroyed.
     */
    public static boolean isRunning = false;
    private HashMap<String, String> codeMap;

    public static Intent getIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PhoneBookIntentService.class);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, before the intent is queued for onHandleIntent on the worker
        // thread.
        if (!isRunning) {
            isRunning = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public PhoneBookIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // Built once per service instance and reused by later intents until the instance is
        // destroyed.
        if (codeMap == null) {
            // string array resource of "code,name" entries
            String[] codesArray = SUMApplication.app().getResources().getStringArray(R.array.country_codes);
            codeMap = new HashMap<>(codesArray.length);
            for (String s : codesArray) {
                // Each entry must contain a comma; only the first two pieces are kept, trimmed,
                // and a repeated code keeps the last name.
                final String[] splitted = s.split(",");
                final String code = splitted[0].trim();
                final String name = splitted[1].trim();
                codeMap.put(code, name);
            }
        }

        // Keyed by user name, as the lookups below use it; matched entries are removed, so only
        // new contacts remain for the insert step.
        Map<String, ContactsItem> remoteItems = ContactsItem.loadMapFromDb(getContentResolver(), codeMap);

        //read current phone book and remove non-existed items
        Cursor cursor = getContentResolver().query(SyncContract.PHONEBOOK.CONTENT_URI,
                null,
                null,
                null,
                PhonebookContentProvider.DEFAULT_SORT_ORDER);
        ContactsItem item;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Example: local rows A and B against fetched B and C give a delete of A,
                        // an update of B under its local id and, further on, an insert of C.
                        item = ContactsItem.fromLocalCursor(cursor);
                        if (remoteItems.containsKey(item.getUserName())) {
                            final ContactsItem updateItem = remoteItems.get(item.getUserName());
                            // The fetched item takes the local row id, so the update targets the
                            // existing row.
                            updateItem.setId(item.getId());
                            batch.add(ContentProviderOperation
                                    .newUpdate(ContentUris.withAppendedId(SyncContract.PHONEBOOK.CONTENT_URI, updateItem.getId()))
                                    .withValues(updateItem.getContentValues())
                                    .build());
                            remoteItems.remove(updateItem.getUserName());
                        } else {
                            batch.add(ContentProviderOperation
                                    .newDelete(ContentUris.withAppendedId(SyncContract.PHONEBOOK.CONTENT_URI, item.getId()))
                                    .build());
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                // Closes the cursor on any failure and rethrows, so the close below runs only on
                // success.
                IOUtils.safelyClose(cursor);
                throw e;
            }
        }
        IOUtils.safelyClose(cursor);
        //add new items
        if (!remoteItems.isEmpty()) {
            for (ContactsItem newItem : remoteItems.values()) {
                final ContentValues contentValues = newItem.getContentValues();
                // Drops _id so the AUTOINCREMENT key assigns a new id instead of a value from the
                // fetched data.
                contentValues.remove("_id");
                batch.add(ContentProviderOperation
                        .newInsert(SyncContract.PHONEBOOK.CONTENT_URI)
                        .withValues(contentValues)
                        .build());
            }
        }
        //apply update
        if( !batch.isEmpty() ) {
            try {
                // Failures are only logged, and the run still goes on to the check below.
                getContentResolver().applyBatch(PhonebookContentProvider.AUTHORITY, batch);
                Log.d(TAG,"Successfully completed");
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "Error:", e);
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                Log.e(TAG, "Error:", e);
            }
        }
        // Asked for with the sign-up's upload: the table now mirrors the phone book.
        if (intent.getBooleanExtra("Synchronization", false)) {
            startService(StartSyncIntentService.getIntent(this));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag so the next contacts change can start a new run.
        if (isRunning) {
            isRunning = false;
        }
    }
}

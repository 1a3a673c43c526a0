/*
 * Opens phonebook.db for PhonebookContentProvider and builds the phonebook table through
 * SyncContract.
 */
package im.sum.store.synchronization;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import im.sum.utils.Log;

public class SyncDbHelper extends SQLiteOpenHelper {
    private final String TAG = SyncDbHelper.class.getSimpleName();
    public SyncDbHelper(Context context){
        // Version 6 (5 had the name column INTEGER). Raising it makes onUpgrade run on existing
        // databases.
        super(context, "phonebook.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate called. Creating tables...");
        SyncContract.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade from any older version recreates the table empty instead of migrating it, so
        // stored rows are discarded.
        onCreate(db);
    }
}

/*
 * Holds the provider's content URIs and the phonebook table schema that SyncDbHelper builds from.
 */
package im.sum.store.synchronization;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import im.sum.utils.Log;

public class SyncContract {

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + PhonebookContentProvider.AUTHORITY);
    private final static String TAG = SyncContract.class.getSimpleName();
    private static String CREATE_TABLE_PHONEBOOK = "CREATE TABLE phonebook ( _id INTEGER PRIMARY KEY AUTOINCREMENT ,phone TEXT NOT NULL , email TEXT , avatar_id TEXT , name TEXT , phone_locale TEXT , name_low TEXT );";

    public static void createTable(SQLiteDatabase db) {
        Log.i(TAG, " Creating tables ");
        // Dropping first makes this a full reset: any existing rows are lost, which is how
        // SyncDbHelper's upgrade rebuilds the table.
        db.execSQL("DROP TABLE IF EXISTS phonebook");
        db.execSQL(CREATE_TABLE_PHONEBOOK);
    }

    public interface PHONEBOOK {
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + PhonebookContentProvider.AUTHORITY + ".phonebook";
        Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("phonebook").build();
    }
}

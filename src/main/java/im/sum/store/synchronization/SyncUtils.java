/*
 * Queries the local phonebook content provider for three things: whether it has rows, the whole
 * table split into SynchronizedData batches, and a display name for a number. All reads share
 * query(), which applies the provider's default sort order. Every cursor is closed in a finally
 * block.
 */
package im.sum.store.synchronization;

import android.database.Cursor;

import im.sum.configuration.IOUtils;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.api.contact.phonebook.SynchronizedData;
import im.sum.store.SUMApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads of the local phonebook table.
 */
public class SyncUtils {

    /** Contacts per SyncPBRequest of the full upload. */
    static final int BATCH_SIZE = 100;

    public static boolean isTableEmpty() {
        Cursor cursor = query(null, null);
        try {
            // A null cursor counts as an empty table.
            return cursor == null || cursor.getCount() == 0;
        } finally {
            IOUtils.safelyClose(cursor);
        }
    }

    /**
     * The whole table in batches of BATCH_SIZE contacts, keyed as the sync screen keys them.
     */
    public static List<SynchronizedData> getPhoneBookList() {
        List<SynchronizedData> list = new ArrayList<>();
        Cursor cursor = query(null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                // A new batch starts when there is none yet or the last one holds BATCH_SIZE
                // entries; 250 rows give batches of 100, 100 and 50, and zero rows give an empty
                // list.
                if (list.isEmpty() || list.get(list.size() - 1).getSize() == BATCH_SIZE) {
                    list.add(new SynchronizedData());
                }
                ContactsItem item = ContactsItem.fromLocalCursor(cursor);
                list.get(list.size() - 1).put(item.getDesc(), item.getJSONObject());
            }
        } finally {
            IOUtils.safelyClose(cursor);
        }
        return list;
    }

    /**
     * The phone-book name of a number, or null.
     */
    public static String getContactDisplayNameByNumber(String number) {
        Cursor cursor = query("phone=?", new String[]{number});
        try {
            // Only the first matching row is used when several rows share the number, taken in the
            // default sort order.
            return cursor != null && cursor.moveToFirst() ? ContactsItem.fromLocalCursor(cursor).getTitle() : null;
        } finally {
            IOUtils.safelyClose(cursor);
        }
    }

    /**
     * A null selection and null args select every row, with all columns.
     */
    private static Cursor query(String selection, String[] args) {
        return SUMApplication.app().getContentResolver().query(SyncContract.PHONEBOOK.CONTENT_URI, null,
                selection, args, PhonebookContentProvider.DEFAULT_SORT_ORDER);
    }
}

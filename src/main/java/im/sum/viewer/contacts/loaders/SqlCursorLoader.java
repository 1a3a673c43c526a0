/*
 * Loads the whole phonebook table on a background thread, sorted by the provider's default order.
 * The loader stays subscribed to the result, so a change reported on the phonebook URI makes it
 * reload.
 */
package im.sum.viewer.contacts.loaders;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;

import im.sum.store.synchronization.PhonebookContentProvider;
import im.sum.store.synchronization.SyncContract;

public class SqlCursorLoader extends CursorLoader {


    /**
     * One observer is shared by every cursor this loader returns; when it is notified it forces a
     * new load.
     */
    final Loader.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();

    public SqlCursorLoader(Context context) {
        // The URI, projection, selection and sort passed here are null because loadInBackground
        // ignores them and queries directly.
        super(context, null, null, null, null, null);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(SyncContract.PHONEBOOK.CONTENT_URI, null, null, null, PhonebookContentProvider.DEFAULT_SORT_ORDER);
        if (cursor != null){
            // fills the cursor window while still on the background thread
            cursor.getCount();
            cursor.registerContentObserver(mObserver);
            // Change notifications for the phonebook URI now reach the observer registered just
            // above.
            cursor.setNotificationUri(getContext().getContentResolver(), SyncContract.PHONEBOOK.CONTENT_URI);
        }
       return cursor;
    }


}

/*
 * Exposes the local phonebook SQLite table, opened through SyncDbHelper, as a content provider
 * with two URI forms: the whole table and a single row by numeric id. Query, insert, update and
 * delete map onto SQLiteDatabase calls. Every insert, update and delete then calls notifyChange,
 * which folds writes less than a second apart into one notification of the table URI, posted on
 * the main looper. Cursors returned by query register for notifications on their request URI.
 */
package im.sum.store.synchronization;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhonebookContentProvider extends ContentProvider {

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    public static final String AUTHORITY = "com.safeum.android.synchronization";
    private static final String TAG = PhonebookContentProvider.class.getSimpleName();

    private static final int PHONEBOOK = 1;
    private static final int PHONEBOOK_ID = 2;
    /**
     * Sort order used by PhoneBookIntentService when it reads the table; query itself passes the
     * caller's sortOrder through unchanged.
     */
    public static String DEFAULT_SORT_ORDER = "name COLLATE LOCALIZED ASC";

    static {
        // The first pattern matches the table; the second matches a row whose last path segment is
        // digits.
        URI_MATCHER.addURI(AUTHORITY, "phonebook", PHONEBOOK);
        URI_MATCHER.addURI(AUTHORITY, "phonebook/#", PHONEBOOK_ID);
    }

    private SyncDbHelper dbHelper;
    /**
     * Pending URI to notify; set in notifyChange and cleared by mNotifyChange, both under the
     * provider's lock.
     */
    private Uri mChangedUris;
    private Runnable mNotifyChange = new Runnable() {
        @Override
        public void run() {
            // The unlocked check skips the lock when nothing is pending; the second check inside
            // the lock is the one that decides.
            if (mChangedUris != null) {
                synchronized (PhonebookContentProvider.this) {
                    if ((mChangedUris != null) && (mChangedUris.getPath() != null)) {
                        Log.d(TAG, "notifying change. Uri: " + mChangedUris);
                        getContext().getContentResolver().notifyChange(mChangedUris, null);
                    }
                    mChangedUris = null;
                }
            }
        }
    };
    /**
     * Bound to the main looper, whichever thread creates the provider (its first caller's under
     * the host), so delayed notifications run there.
     */
    private Handler mNotifyHandler = new Handler(Looper.getMainLooper());
    /**
     * Time in milliseconds of the previous notifyChange call, 0 until the first one.
     */
    long last_notify = 0;

    @Override
    public boolean onCreate() {
        Log.d(TAG,"onCreate");
        // Only creates the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new SyncDbHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = URI_MATCHER.match(uri);
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        String groupBy = null;
        switch (match) {
            case PHONEBOOK:
                qBuilder.setTables("phonebook");
                if (TextUtils.isEmpty(sortOrder)) {
                }
                break;
            case PHONEBOOK_ID:
                qBuilder.setTables("phonebook");
                // The row id comes from the last path segment, which the # pattern limits to
                // digits.
                qBuilder.appendWhere("_id=");
                qBuilder.appendWhere(uri.getLastPathSegment());
                break;

            default:
                throw new IllegalArgumentException("Invalid uri " + uri);
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor ret = qBuilder.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
        if (ret == null) {
            Log.i(TAG,"Query: failed. Uri: " + uri);
        } else {
            // Lets the returned cursor observe changes reported for this URI.
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        int match = URI_MATCHER.match(uri);
        switch (match) {
            case PHONEBOOK:
                return SyncContract.PHONEBOOK.CONTENT_TYPE;
            case PHONEBOOK_ID:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".phonebook";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri noteUri;
        switch (URI_MATCHER.match(uri)) {
            case PHONEBOOK:
                // insertOrThrow throws SQLException on failure; for a row URI the id in the path
                // is not used.
                long rowId = dbHelper.getWritableDatabase().insertOrThrow("phonebook", null, values);
                noteUri = ContentUris.withAppendedId(SyncContract.PHONEBOOK.CONTENT_URI, rowId);
                if (rowId < 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case PHONEBOOK_ID:
                rowId = dbHelper.getWritableDatabase().insertOrThrow("phonebook", null, values);
                noteUri = ContentUris.withAppendedId(SyncContract.PHONEBOOK.CONTENT_URI, rowId);
                if (rowId < 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            default:
                throw new IllegalArgumentException("Unvalid URI: " + uri);
        }
        notifyChange();
        return noteUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case PHONEBOOK:
                count = db.delete("phonebook", selection, selectionArgs);
                break;
            case PHONEBOOK_ID:
                // Merges the row id into the caller's filter. Example: phonebook/7 with selection
                // name=? and args [Bob] becomes _id=? AND (name=?) with args [7, Bob].
                final String itemId = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(itemId)) {
                    if (TextUtils.isEmpty(selection)) {
                        selection = "_id=?";
                        selectionArgs = new String[]{itemId};
                    } else {
                        selection = "_id=? AND (" + selection + ")";
                        List<String> oldArgs = selectionArgs == null
                                ? new ArrayList<String>()
                                : new ArrayList<>(Arrays.asList(selectionArgs));
                        oldArgs.add(0, itemId);
                        selectionArgs = oldArgs.toArray(new String[]{});
                    }
                }
                count = db.delete("phonebook", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unvalid URI: " + uri);
        }
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        switch (URI_MATCHER.match(uri)) {
            case PHONEBOOK:
                count = dbHelper.getWritableDatabase().update("phonebook", values, selection, selectionArgs);
                notifyChange();
                break;
            case PHONEBOOK_ID:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                String id = uri.getLastPathSegment();
                // For a row URI the row is chosen only by the id in the path; the caller's
                // selection is not used.
                count = db.update("phonebook", values,
                        "_id=" + id, selectionArgs);
                notifyChange();
                break;

            default:
                throw new IllegalArgumentException("Invalid uri " + uri);
        }
        return count;
    }

    /**
     * Gives direct read access to the same database, outside the provider's URI checks and change
     * notifications.
     */
    public SQLiteDatabase getDatabase() {
        return dbHelper.getReadableDatabase();
    }

    /**
     * Debounces notifications. Example: writes at 0 ms, 300 ms and 600 ms each cancel the pending
     * runnable and post it again, so one notification goes out at 1600 ms. A write more than 1000
     * ms after the previous one notifies at once on the calling thread. The first call sets
     * last_notify to its own time, so it is always delayed.
     */
    private synchronized void notifyChange() {
        // Always the table URI, whichever row changed.
        mChangedUris = SyncContract.PHONEBOOK.CONTENT_URI;
        long ts = System.currentTimeMillis();
        if (last_notify == 0) last_notify = ts;
        mNotifyHandler.removeCallbacks(mNotifyChange);
        // notify immediately if > 1 second delta
        if (ts > last_notify + 1000) {
            mNotifyChange.run();
        } else {
            mNotifyHandler.postDelayed(mNotifyChange, 1000);
        }
        last_notify = ts;
    }
}

/*
 * Reads the device's contacts provider through the application object: one method checks that
 * contact reading is granted, the other loads one data row's photo blob and decodes it into a
 * Bitmap.
 */
package im.sum.store;

import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import im.sum.configuration.IOUtils;

/**
 * The app's access to the device's contacts.
 */
public class SumContract {

    public static boolean isAccessContacts() {
        return SUMApplication.app().checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The photo of a contact by its photo id (a row of the contacts data table), or null.
     */
    public static Bitmap getBitmap(String photoId) {
        // A null id returns before any query; a non-numeric id makes Long.parseLong throw
        // NumberFormatException.
        if (photoId == null) return null;
        Cursor cursor = SUMApplication.app().getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, Long.parseLong(photoId)),
                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
        try {
            // Null comes back when the cursor is null, has no row, or holds a null photo column.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                byte[] photo = cursor.getBlob(0);
                return BitmapFactory.decodeByteArray(photo, 0, photo.length);
            }
        } finally {
            // Runs on every path, including when decoding throws, so the cursor is always closed.
            IOUtils.safelyClose(cursor);
        }
        return null;
    }
}

/*
 * Null-tolerant close helpers. The Cursor form skips cursors that are already closed, and the
 * Closeable form swallows any exception from close.
 */
package im.sum.configuration;

import android.database.Cursor;

import java.io.Closeable;

public class IOUtils {

    public static void safelyClose(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static void safelyClose(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {
        }
    }
}

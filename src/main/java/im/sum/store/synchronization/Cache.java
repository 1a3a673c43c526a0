/*
 * Holds one process-wide LruCache of Bitmaps keyed by string; callers reach it through
 * getInstance().getLru() and read or write it directly.
 */
package im.sum.store.synchronization;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Phone-book photos in memory, keyed by user name; holds up to 4 MB.
 */
public class Cache {

    private static final Cache INSTANCE = new Cache();

    private final LruCache<String, Bitmap> lru = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // The limit of 4 * 1024 * 1024 = 4194304 counts pixel bytes, not entries; a 100x100
            // ARGB_8888 bitmap counts 40000.
            return value.getByteCount();
        }
    };

    public static Cache getInstance() {
        return INSTANCE;
    }

    public LruCache<String, Bitmap> getLru() {
        return lru;
    }
}

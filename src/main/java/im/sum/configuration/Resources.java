/*
 * The three avatars load together in Avatar's static initializer the first time Avatar is used, so
 * SUMApplication.app() must already exist by then. Every later read returns the same Drawable
 * instances.
 */
package im.sum.configuration;

import android.graphics.drawable.Drawable;

import com.safeum.android.R;

import im.sum.store.SUMApplication;

/**
 * Shared drawables of the app.
 */
public class Resources {

    public static class Avatar {
        public static final Drawable GROUP = get(R.drawable.avatar_group);
        public static final Drawable SMALL_WHITE = get(R.drawable.avatar_small_white);
        public static final Drawable SMALL_UNDEFINED = get(R.drawable.avatar_small_undefined);

        private static Drawable get(int id) {
            return SUMApplication.app().getResources().getDrawable(id, null);
        }
    }
}

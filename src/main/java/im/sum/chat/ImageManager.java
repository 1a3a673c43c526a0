/*
 * Returns the avatar passed in, or the shared default small avatar when it is null.
 */
package im.sum.chat;

import android.graphics.drawable.Drawable;

import im.sum.configuration.Resources;

/**
 * Avatars for the call screens: the given one, or the default small avatar when there is none.
 */
public class ImageManager {

    public static Drawable getDrawable(Drawable avatar) {
        return avatar != null ? avatar : Resources.Avatar.SMALL_UNDEFINED;
    }
}

/*
 * An immutable pair of login and nickname. The nickname is shown when present and the login
 * otherwise, and every contact gets the same small undefined avatar.
 */
package im.sum.data_types;

import android.graphics.drawable.Drawable;

import im.sum.configuration.Resources;

/**
 * An account of the service the user knows: from the contact list or found through the phone book.
 */
public class Contact {

    private final String login;
    private final String nickname;

    public Contact(String login, String nickname) {
        this.login = login;
        this.nickname = nickname;
    }

    public String getLogin() {
        return login;
    }

    public String getDisplayName() {
        // An empty nickname counts as missing, so Contact("user1", "") displays "user1".
        return nickname == null || nickname.isEmpty() ? login : nickname;
    }

    public String getTitleName() {
        return getDisplayName();
    }

    public Drawable getAvatar() {
        return Resources.Avatar.SMALL_UNDEFINED;
    }

    /** An account of the service (not only a phone number). */
    public boolean isSafeUM() {
        return true;
    }
}

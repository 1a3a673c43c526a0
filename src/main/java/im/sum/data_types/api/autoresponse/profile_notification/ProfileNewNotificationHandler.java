/*
 * Turns a new-contact notification into a Contact, moves it into the account's contact buffer on
 * the main thread, and then raises UPDATE_CONTACTS.
 */
package im.sum.data_types.api.autoresponse.profile_notification;

import android.os.Handler;
import android.os.Looper;

import im.sum.data_types.Contact;
import im.sum.event.NotifyArgument;
import im.sum.store.Account;
import im.sum.viewer.contacts.ContactListRequestExtended;

import org.json.JSONObject;

/**
 * ProfileNewNotification {"login", "nickname"}: an account joined the contact list.
 */
public class ProfileNewNotificationHandler implements ProfileUpader {

    @Override
    public void process(final Account account, JSONObject notification) {
        // A missing login gives an empty string, and a missing nickname gives null.
        final String login = notification.optString("login");
        final Contact contact = new Contact(login, notification.optString("nickname", null));
        // The buffer changes and the event run later on the main thread, not on the thread that
        // delivered the notification.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Removing the login from the phone-book buffer first keeps it in one buffer only;
                // the event fires after both changes.
                account.getContactsController().getPhoneBuffer().remove(login);
                account.getContactsController().getContactsBuffer().put(login, contact);
                NotifyArgument.newBuilder().event(ContactListRequestExtended.UPDATE_CONTACTS).build().notifying();
            }
        });
    }
}

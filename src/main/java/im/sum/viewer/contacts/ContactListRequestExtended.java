/*
 * Handles a successful contact-list response. It replaces the account's contacts buffer and phone
 * buffer with the response's maps, logs both sizes, then fires an UPDATE_CONTACTS notification.
 */
package im.sum.viewer.contacts;

import im.sum.apihandler.AbstractInvoker;
import im.sum.controllers.ContactsController;
import im.sum.data_types.api.contact.contactlist.ContactListResponse;
import im.sum.event.NotifyArgument;
import im.sum.store.Account;
import im.sum.utils.Log;

/**
 * Puts the contact list the server sent into the account's buffers and tells the screens.
 */
public class ContactListRequestExtended extends AbstractInvoker<ContactListResponse> {

    /**
     * This action string is the one ContactsFragment registers its receiver for.
     */
    public static final String UPDATE_CONTACTS = "im.sum.chat.MainActivity.UpdateContacts";
    private static final String TAG = ContactListRequestExtended.class.getSimpleName();

    private final Account account;

    public ContactListRequestExtended(Account account) {
        this.account = account;
    }

    @Override
    public void onSuccess(ContactListResponse response) {
        ContactsController controller = account.getContactsController();
        // Clearing before putAll replaces the contents rather than merging them, so contacts
        // missing from the response are dropped.
        controller.getContactsBuffer().clear();
        controller.getContactsBuffer().putAll(response.getContacts());
        controller.getPhoneBuffer().clear();
        controller.getPhoneBuffer().putAll(response.getPhoneBook());
        Log.d(TAG, "contacts: " + controller.getContactsBuffer().size() + ", found: " + controller.getPhoneBuffer().size());
        // Fired only after both buffers are filled, so listeners see the new contents.
        NotifyArgument.newBuilder().event(UPDATE_CONTACTS).build().notifying();
    }
}

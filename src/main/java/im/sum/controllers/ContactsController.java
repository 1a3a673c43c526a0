/*
 * Holds two concurrent maps of Contact by login. The maps themselves are handed out, so callers
 * fill and read them in place and share them across threads.
 */
package im.sum.controllers;

import im.sum.data_types.Contact;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contacts of one account by login: its contact list, and the accounts found among the
 * numbers of its phone book.
 */
public class ContactsController {

    private final Map<String, Contact> contactsBuffer = new ConcurrentHashMap<>();
    private final Map<String, Contact> phoneBuffer = new ConcurrentHashMap<>();

    public Map<String, Contact> getContactsBuffer() {
        return contactsBuffer;
    }

    public Map<String, Contact> getPhoneBuffer() {
        return phoneBuffer;
    }
}

/*
 * Turns the contact-list reply into maps keyed by login. Both getters share read, and each call
 * builds a new map.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.Contact;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reply to ContactList/GetContactList: "contacts" (the contact list) and "phonebook" (accounts
 * found among the phone book's numbers), arrays of {"login", "nickname"}.
 */
public class ContactListResponse extends AbstractJMessage {

    public ContactListResponse(String json) {
        super(json);
    }

    public Map<String, Contact> getContacts() {
        return read(Struct.CONTACTS);
    }

    public Map<String, Contact> getPhoneBook() {
        return read(Struct.PHONEBOOK);
    }

    /**
     * A missing array gives an empty map. A repeated login keeps the last entry:
     * [{"login":"a"},{"login":"a","nickname":"x"}] yields one contact a with nickname x.
     */
    private Map<String, Contact> read(String key) {
        Map<String, Contact> contacts = new HashMap<>();
        JSONArray array = jmessage.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // A missing login gives the empty string as the key, and a missing nickname gives
            // null.
            String login = item.optString(Struct.LOGIN);
            contacts.put(login, new Contact(login, item.optString(Struct.NICKNAME, null)));
        }
        return contacts;
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new ContactListResponse(response);
    }

    public static final class Struct {
        public static String ID = "id";
        public static String STATUS = "status";
        public static String CONTACTS = "contacts";
        public static String PHONEBOOK = "phonebook";
        public static String LOGIN = "login";
        public static String NICKNAME = "nickname";
    }
}

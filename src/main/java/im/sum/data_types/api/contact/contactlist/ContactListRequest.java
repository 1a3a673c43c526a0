/*
 * Builds the ContactList/GetContactList request; the token is added through setToken before
 * execution, and the reply becomes a ContactListResponse.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/**
 * ContactList/GetContactList: the account's contact list and the accounts found among the numbers
 * of its phone book.
 */
public class ContactListRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "ContactList";
    private final String SUBACTION_VALUE = "GetContactList";

    /**
     * A JSONException from put is dropped, which would leave a request without action or
     * subaction.
     */
    public ContactListRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException ignored) {
        }
    }

    public void setToken(String token) {
        // Stored as text; a later call replaces the earlier token.
        setParameters(Struct.TOKEN, token);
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
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String TOKEN = "token";
    }
}

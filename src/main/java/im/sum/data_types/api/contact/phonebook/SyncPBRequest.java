/*
 * Phone-book sync request with action "PhoneBook" and subaction "SynchronizePhoneBook". It carries
 * a SynchronizedData under the "data" key, and its reply is parsed into a SyncPBResponse.
 */
package im.sum.data_types.api.contact.phonebook;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SyncPBRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "PhoneBook";
    private final String SUBACTION_VALUE = "SynchronizePhoneBook";

    public SyncPBRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getID() {
        // Returns null when the message has no "id" key.
        String result = null;
        try {
            result = jmessage.getString(Struct.ID);
        } catch (JSONException ignored) {
        }
        return result;
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String DATA = "data";

        public static String ID = "id";
    }

    @SuppressWarnings("unchecked")
    @Override
    public AbstractJMessage parseResponse(String jmessage) {

        return new SyncPBResponse(jmessage);
    }

    /**
     * Stores the data's JSON object under "data", and a second call replaces the first. A null
     * argument throws NullPointerException, which the JSONException catch does not handle.
     */
    public void setData(SynchronizedData data) {

        try {
            jmessage.put(Struct.DATA, data.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

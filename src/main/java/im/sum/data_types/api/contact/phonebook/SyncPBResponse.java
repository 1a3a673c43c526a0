/*
 * Server reply to a phone-book sync request. The string constructor wraps the server's JSON, and
 * isSuccess reads its "status" field. StartSyncIntentService calls isSuccess only to report
 * failures, then goes on with the next request.
 */
package im.sum.data_types.api.contact.phonebook;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class SyncPBResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "PhoneBook";
    private final String SUBACTION_VALUE = "SynchronizePhoneBook";

    private final String SUCCESS = "Success";

    /**
     * The no-arg form pre-fills the same action and subaction as SyncPBRequest.
     */
    public SyncPBResponse() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SyncPBResponse(String jmessage) {
        super(jmessage);
    }

    @Override
    public boolean isSuccess() {
        // Compares case-sensitively: "Success" gives true, while "success", "Error" or a missing
        // key all give false.
        boolean result = false;
        try {
            result = jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException ignored) {
        }
        return result;
    }

    @Override
    public String getID() {
        String result = null;
        try {
            result = jmessage.getString(Struct.ID);
        } catch (JSONException ignored) {
        }
        return result;
    }

    @Override
    public AbstractJMessage parseResponse(String jmessage) {
        return new SyncPBResponse(jmessage);
    }

    /**
     * Unlike the request's Struct, there is no "data" key here; "status" is read only by
     * isSuccess.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "status";
        public static String ID = "id";
    }
}

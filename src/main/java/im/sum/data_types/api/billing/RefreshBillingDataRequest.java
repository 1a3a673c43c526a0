/*
 * Billing refresh request, built as JSON with action "Security" and subaction
 * "RefreshBillingData". Its reply is parsed into a RefreshBillingDataResponse.
 */
package im.sum.data_types.api.billing;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class RefreshBillingDataRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "RefreshBillingData";

    public RefreshBillingDataRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException ignored) {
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

    /**
     * JSON key names shared by the constructor and getID.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";

        public static String ID = "id";
    }

    @Override
    public AbstractJMessage parseResponse(String jmessage) {
        return new RefreshBillingDataResponse(jmessage);
    }
}

/*
 * Reply to the billing refresh request. The string constructor wraps the server's JSON, and
 * isSuccess reads its "status" field.
 */
package im.sum.data_types.api.billing;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class RefreshBillingDataResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "RefreshBillingData";

    /* Status header's statuses */
    private final String SUCCESS = "Success";
    private final String ERROR = "Error";

    /**
     * The no-arg form writes the same action and subaction as the request, using literal keys that
     * match the request's Struct names.
     */
    public RefreshBillingDataResponse() {
        try {
            jmessage.put("action", ACTION_VALUE);
            jmessage.put("subaction", SUBACTION_VALUE);
        } catch (JSONException ignored) {

        }
    }

    public RefreshBillingDataResponse(String jmessage) {
        super(jmessage);
    }

    @Override
    public boolean isSuccess() {
        // Returns true only when "status" is exactly "Success"; a missing key, "Error" or a
        // different letter case all give false.
        boolean result = false;
        try {
            result = jmessage.getString("status").equals(SUCCESS);
        } catch (JSONException ignored) {
        }
        return result;
    }

    @Override
    public String getID() {
        // Returns null when the reply has no "id" key.
        String result = null;
        try {
            result = jmessage.getString("id");
        } catch (JSONException ignored) {
        }
        return result;
    }

    @Override
    public AbstractJMessage parseResponse(String jmessage) {
        return new RefreshBillingDataResponse(jmessage);
    }
}

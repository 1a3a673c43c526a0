/*
 * Builds a Security/GetRate request; the caller adds the destination before executing it.
 */
package im.sum.data_types.api.billing;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/**
 * Asks the price per minute of a call to a phone number (action "Security", subaction "GetRate").
 * The reply is parsed as GetRateResponse.
 */
public class GetRateRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "GetRate";

    /**
     * There is no explicit super(), but the base constructor still runs first and creates jmessage
     * before these puts.
     */
    public GetRateRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException ignored) {
        }
    }

    /** The number called, digits only. */
    public void setDestination(String destination) {
        setParameters(Struct.DESTINATION, destination);
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String jmessage) {
        // Here jmessage is the reply text parameter, which hides the field of the same name; the
        // request's own object is not used.
        return new GetRateResponse(jmessage);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String DESTINATION = "destination";
    }
}

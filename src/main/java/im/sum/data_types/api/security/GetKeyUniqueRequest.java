/*
 * Builds the Auth/GetKeyUnique request, optionally tagged with a device id, and parses its reply
 * into a GetKeyUniqueResponse.
 */
package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/**
 * Auth/GetKeyUnique: asks the server for its EC public key.
 */
public class GetKeyUniqueRequest extends AbstractJMessage {

    /**
     * Instance constants that the constructor writes into jmessage.
     */
    private final String ACTION_VALUE = "Auth";
    private final String SUBACTION_VALUE = "GetKeyUnique";

    public GetKeyUniqueRequest() {
        super();
        try {
            // A JSONException is ignored, leaving the request without action or subaction.
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
        }
    }

    public void setDeviceUID(String deviceUID) {
        // Stored under the "deviceuid" key.
        setParameters(Struct.DEVICE_UID, deviceUID);
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        // The reply gets its own class so getKey and the stricter isSuccess are available.
        return new GetKeyUniqueResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String DEVICE_UID = "deviceuid";
    }
}

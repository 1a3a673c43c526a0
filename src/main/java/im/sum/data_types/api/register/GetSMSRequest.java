/*
 * Builds the outgoing JSON request with action "Register" and subaction "GetSMS", adding the
 * device ID and app version name to the inherited jmessage. parseResponse wraps the server's reply
 * in a GetSMSResponse.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.auth.ALTLoginRequest;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;

import org.json.JSONException;

public class GetSMSRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Register";
    private final String SUBACTION_VALUE = "GetSMS";

    public GetSMSRequest() {
        super();
        // A JSONException from any put is swallowed with no output, and the puts after it are
        // skipped.
        try{
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
            jmessage.put(ALTLoginRequest.Struct.DEVICE_UID, SUMApplication.app().getDeviceID());
            jmessage.put(ALTLoginRequest.Struct.SOFTWARE_VERSION, StaticData.getVersionName());
        } catch(JSONException e){
        }
    }

    @Override
    public String getID() {
        try {
            return jmessage.getString(Struct.ID);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new GetSMSResponse(response);
    }

    /**
     * Key names for this request; the "login" phone-number key is not written by the constructor.
     */
    public static final class Struct {
        public static String ACTION =               "action";
        public static String SUBACTION =            "subaction";
        public static String ID =                   "id";
        public static String PHONE_NUMBER =         "login";
        public static String DEVICEUID =            "deviceuid";
    }
}

/*
 * Builds the outgoing JSON request with action "Register" and subaction "CheckSMS", tagged with
 * the device ID and app version name. The fields go into the jmessage inherited from
 * AbstractJMessage. parseResponse turns the server's reply text into a CheckSMSResponse.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.auth.ALTLoginRequest;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;

import org.json.JSONException;

public class CheckSMSRequest extends AbstractJMessage {
    private final String ACTION_VALUE = "Register";
    private final String SUBACTION_VALUE = "CheckSMS";

    public CheckSMSRequest() {
        super();
        // The puts run in order, so a JSONException on one skips the ones after it; the exception
        // is only printed and the object is left partly filled.
        try{
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
            jmessage.put(ALTLoginRequest.Struct.DEVICE_UID, SUMApplication.app().getDeviceID());
            jmessage.put(ALTLoginRequest.Struct.SOFTWARE_VERSION, StaticData.getVersionName());
        } catch(JSONException e){
            e.printStackTrace();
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
        return new CheckSMSResponse(response);
    }

    /**
     * Key names for this request; the phone number goes under "login", and neither it nor "smspin"
     * is written by the constructor.
     */
    public static final class Struct {
        public static String ACTION =               "action";
        public static String SUBACTION =            "subaction";
        public static String ID =                   "id";
        public static String PHONE_NUMBER =         "login";
        public static String DEVICEUID =            "deviceuid";
        public static String SMS_PIN =              "smspin";
    }
}

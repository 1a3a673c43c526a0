/*
 * Builds the JSON request for the Recovery/GetData exchange, tagging it with this device's ID and
 * the app version name. Replies to it are parsed as GetDataResponse.
 */
package im.sum.data_types.api.recovery;

import im.sum.data_types.api.auth.ALTLoginRequest;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;

import org.json.JSONException;

public class GetDataRequest extends AbstractJMessage {

    public GetDataRequest() {
        // A JSONException from put is swallowed, so a failed field leaves the message without it
        // rather than failing construction.
        try {
            this.jmessage.put(Struct.ACTION, "Recovery");
            this.jmessage.put(Struct.SUBACTION, "GetData");
            this.jmessage.put(ALTLoginRequest.Struct.DEVICE_UID, SUMApplication.app().getDeviceID());
            this.jmessage.put(ALTLoginRequest.Struct.SOFTWARE_VERSION, StaticData.getVersionName());
        } catch (JSONException e) {
        }
    }

    @Override
    public AbstractJMessage parseResponse(String raw) {
        return new GetDataResponse(raw);
    }

    @Override
    public String getID() {
        // Returns null when the message has no id entry.
        try {
            return this.jmessage.getString(Struct.ID);
        } catch (JSONException ignored) {
        }

        return null;
    }

    /**
     * Key names used by this message; the device UID and software version keys come from
     * ALTLoginRequest instead.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";

        public static String DEVICEUID = "deviceuid";
        public static String LOGIN = "login";
    }
}

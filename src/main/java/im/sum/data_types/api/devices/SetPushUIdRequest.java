/*
 * Builds a Devices/SetPushUId request carrying the push id. The reply, whose class name is spelled
 * SetPushUidResponse, is read as the device list.
 */
package im.sum.data_types.api.devices;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/**
 * Devices/SetPushUId: the push id of this device (the server knows the device from the
 * connection's deviceuid).
 */
public class SetPushUIdRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "Devices";
    private final String SUBACTION_VALUE = "SetPushUId";

    public SetPushUIdRequest() {
        super();
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
        }
    }

    public void setFcmPushUid(String pushUid) {
        // Stored under "fcmpushuid"; calling this again replaces the earlier value.
        setParameters(Struct.FCM_PUSH_UID, pushUid);
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new SetPushUidResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String FCM_PUSH_UID = "fcmpushuid";
    }
}

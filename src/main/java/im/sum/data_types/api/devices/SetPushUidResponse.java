/*
 * Reads the device list from the SetPushUId reply.
 */
package im.sum.data_types.api.devices;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to Devices/SetPushUId: the account's devices as the server knows them.
 */
public class SetPushUidResponse extends AbstractJMessage {

    public SetPushUidResponse(String json) {
        super(json);
    }

    public List<DeviceData> getDeviceList() {
        // Builds a new list on each call, in the array's order. A missing "devices" gives an empty
        // list, and each entry is converted by DeviceData.fromJSON.
        List<DeviceData> devices = new ArrayList<>();
        JSONArray array = jmessage.optJSONArray(Struct.DEVICES);
        for (int i = 0; array != null && i < array.length(); i++) {
            devices.add(DeviceData.fromJSON(array.optJSONObject(i)));
        }
        return devices;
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
        public static String ID = "id";
        public static String DEVICES = "devices";
    }
}

/*
 * Holds one device of the account, built from a server entry by fromJSON; only the push flag can
 * change afterwards.
 */
package im.sum.data_types.api.devices;

import org.json.JSONObject;

/**
 * A device of the account: its id and whether pushes go to it.
 */
public class DeviceData {

    private final String deviceUID;
    /**
     * Volatile so a change made on one thread is seen by readers on other threads.
     */
    private volatile boolean push;

    public DeviceData(String deviceUID, boolean push) {
        this.deviceUID = deviceUID;
        this.push = push;
    }

    static DeviceData fromJSON(JSONObject json) {
        // A missing id becomes an empty string, and a missing push flag becomes false.
        return new DeviceData(json.optString(Struct.DEVICE_UID), json.optBoolean(Struct.PUSH));
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public boolean isPush() {
        return push;
    }

    @Override
    public String toString() {
        // For example "abc (push)", or just "abc" when pushes are off.
        return deviceUID + (push ? " (push)" : "");
    }

    public static final class Struct {
        public static String DEVICE_UID = "deviceuid";
        public static String PUSH = "push";
    }
}

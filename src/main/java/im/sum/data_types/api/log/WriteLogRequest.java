/*
 * Builds the JSON body of a request that sends a device's log text to the server, on top of the
 * jmessage object held by AbstractJMessage. The constructor fixes the action, subaction and OS
 * fields, and each setter adds one more field. Every JSONException is printed and swallowed, so a
 * failed put leaves that field out. setData uses isJSONValid to decide whether the log is nested
 * as an object or wrapped under a "log" key. parseResponse turns the reply text into a
 * WriteLogResponse.
 */
package im.sum.data_types.api.log;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WriteLogRequest extends AbstractJMessage {

    /**
     * Fixed values written by the constructor; the keys they go under are in Struct.
     */
    private final String ACTION_VALUE = "TroublesLogger";
    private final String SUBACTION_VALUE = "SendLogs";
    private final String OS_VALUE = "AND";

    public WriteLogRequest() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
            jmessage.put(Struct.OS, OS_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDeviceUID(String deviceUID) {
        try {
            jmessage.put(Struct.DEVICE_UID, deviceUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDevicePushUID(String devicePushUID) {
        try {
            jmessage.put(Struct.DEVICE_PUSH_UID, devicePushUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDateTime(String dateTime) {
        try {
            jmessage.put(Struct.DATE_TIME, dateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDeviceName(String deviceName) {
        try {
            jmessage.put(Struct.DEVICE_NAME, deviceName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setOSVersion(String osVersion) {
        try {
            jmessage.put(Struct.OS_VERSION, osVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSoftwareVersion(String softwareVersion) {
        try {
            jmessage.put(Struct.SOFTWARE_VERSION, softwareVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLogin(String login) {
        try {
            jmessage.put(Struct.LOGIN, login);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the log under DATA in one of three shapes. A JSON object text such as {"a":1} is
     * nested as that object. A JSON array text such as [1,2] passes isJSONValid but is not a
     * JSONObject, so it becomes {"log":"[1,2]"}. Any other text, such as boom, becomes
     * {"log":"boom"}.
     */
    public void setData(String data) {
        try {
            if (isJSONValid(data)) {
                Object jsonData = new JSONTokener(data).nextValue();
                jmessage.put(Struct.DATA, jsonData instanceof JSONObject ? jsonData : new JSONObject().put("log", data));
            } else {
                JSONObject log = new JSONObject();
                log.put("log", data);
                jmessage.put(Struct.DATA, log);
                // Serializes the whole message, turns each escaped backslash-n pair into a real
                // newline character and parses the result again; if that parse throws, the catch
                // below leaves jmessage as the object that already holds the log.
                jmessage = new JSONObject(jmessage.toString().replace("\\n", "\n"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the text parses as a JSON object or, failing that, as a JSON array; a bare value
     * such as 42 gives false.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException e1) {
            try {
                new JSONArray(test);
            } catch (JSONException e2) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getID() {
        // Stays null when the message has no id field, because the JSONException is ignored.
        String id = null;
        try {
            id = jmessage.getString(Struct.ID);
        } catch (JSONException e) {
        }
        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String jsonString) {
        return new WriteLogResponse(jsonString);
    }

    /**
     * Key names of the request's JSON fields, shared by the constructor and the setters.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String DEVICE_UID = "deviceuid";
        public static String DEVICE_PUSH_UID = "devicepushuid";
        public static String OS = "os";
        public static String DATE_TIME = "datetime";
        public static String DEVICE_NAME = "devicename";
        public static String OS_VERSION = "osversion";
        public static String SOFTWARE_VERSION = "softwareversion";
        public static String LOGIN = "login";
        public static String ID = "id";
        public static String DATA = "data";
    }
}

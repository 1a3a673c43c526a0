/*
 * Wraps one JSON object of option flags and strings: the getters read it with defaults, the
 * setters write booleans into it, and toString gives the text that SetSecurityRequest encrypts.
 * The same Struct keys serve both reading a reply and writing a request.
 */
package im.sum.data_types.api.security;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account's security options as the server keeps them: the platforms allowed to log in, the
 * auto-detect policy, the app PINs and the extra login. Options not given read as false / null.
 */
public class SecurityOption {

    /**
     * Never null: a null argument is replaced by an empty object.
     */
    private final JSONObject data;

    public SecurityOption() {
        this(null);
    }

    public SecurityOption(JSONObject data) {
        // The passed object is kept by reference, so the setters also change the caller's
        // JSONObject.
        this.data = data == null ? new JSONObject() : data;
    }

    /**
     * Boolean options use optBoolean, so a missing value reads as false.
     */
    public boolean isWEB() { return data.optBoolean(Struct.WEB); }
    public boolean isBLB() { return data.optBoolean(Struct.BLB); }
    public boolean isWIN() { return data.optBoolean(Struct.WIN); }
    public boolean isWPH() { return data.optBoolean(Struct.WPH); }
    public boolean isMAC() { return data.optBoolean(Struct.MAC); }
    public boolean isIOS() { return data.optBoolean(Struct.IOS); }
    public boolean isAND() { return data.optBoolean(Struct.AND); }
    public boolean isLIN() { return data.optBoolean(Struct.LIN); }
    public boolean isPolicyAutoDetectDisable() { return data.optBoolean(Struct.AUTO_DETECT); }
    public boolean isAccessPinEnable() { return data.optBoolean(Struct.ACCESS_PIN_ENABLE); }
    /**
     * String options return null when the key is missing.
     */
    public String getAccessPIN() { return data.optString(Struct.ACCESS_PIN, null); }
    public boolean isFakePinEnable() { return data.optBoolean(Struct.FAKE_PIN_ENABLE); }
    public String getFakePin() { return data.optString(Struct.FAKE_PIN, null); }
    public boolean isDestroyPinEnable() { return data.optBoolean(Struct.DESTROY_PIN_ENABLE); }
    public String getDestroyPIN() { return data.optString(Struct.DESTROY_PIN, null); }
    public String getxLogin() { return data.optString(Struct.XLOGIN, null); }

    public void setWIN(boolean value) { put(Struct.WIN, value); }
    public void setBLB(boolean value) { put(Struct.BLB, value); }
    public void setWPH(boolean value) { put(Struct.WPH, value); }
    public void setMAC(boolean value) { put(Struct.MAC, value); }
    public void setIOS(boolean value) { put(Struct.IOS, value); }
    public void setLIN(boolean value) { put(Struct.LIN, value); }
    /**
     * Stored inverted under "autodetectdisabled": passing true writes false, so
     * isPolicyAutoDetectDisable then returns false.
     */
    public void setPolicyAutoDecetEnable(boolean value) { put(Struct.AUTO_DETECT, !value); }

    private void put(String key, boolean value) {
        try {
            // put overwrites an existing key; a JSONException is dropped.
            data.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * The options as JSON text.
     */
    @Override
    public String toString() {
        // Holds only the keys present in data, whether they came from the server or from the
        // setters here.
        return data.toString();
    }

    public static final class Struct {
        public static String WEB = "web";
        public static String BLB = "blb";
        public static String WIN = "win";
        public static String WPH = "wph";
        public static String MAC = "mac";
        public static String IOS = "ios";
        public static String AND = "and";
        public static String LIN = "lin";
        /**
         * The key names the disabled state, which is why the setter negates its argument.
         */
        public static String AUTO_DETECT = "autodetectdisabled";
        public static String ACCESS_PIN_ENABLE = "accesspinenable";
        public static String ACCESS_PIN = "accesspin";
        public static String FAKE_PIN_ENABLE = "fakepinenable";
        public static String FAKE_PIN = "fakepin";
        public static String DESTROY_PIN_ENABLE = "destroypinenable";
        public static String DESTROY_PIN = "destroypin";
        public static String XLOGIN = "xlogin";
    }
}

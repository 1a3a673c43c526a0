/*
 * Collects the fields of a signal into one JSON object, which SendDataRequest.setData places under
 * "data". Each setter writes one key, so calling a setter twice keeps only the last value.
 */
package im.sum.data_types.api.messagesV2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "data" of a SendData request: the signal type, its text, and the "my"/"opponent" sections
 * and "direction" some signals carry.
 */
public class SendData {

    private final JSONObject data = new JSONObject();

    public void setType(String type) {
        put(Struct.TYPE, type);
    }

    public void setMessage(String message) {
        put(Struct.MESSAGE, message);
    }

    public void setMy() {
        // The no-argument forms send an empty object under the key.
        put(Struct.MY, new JSONObject());
    }

    public void setMy(JSONObject my) {
        put(Struct.MY, my);
    }

    public void setOpponent() {
        put(Struct.OPPONENT, new JSONObject());
    }

    public void setOpponent(JSONObject opponent) {
        put(Struct.OPPONENT, opponent);
    }

    public void setDirection(String direction) {
        put(Struct.DIRECTION, direction);
    }

    /**
     * Package-private, so only classes in this package read the built object.
     */
    JSONObject toJson() {
        return data;
    }

    private void put(String key, Object value) {
        try {
            // A JSONException from put is dropped, leaving the key unchanged.
            data.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public static final class Struct {
        public static final String TYPE = "type";
        public static final String MESSAGE = "message";
        public static final String MY = "my";
        public static final String OPPONENT = "opponent";
        public static final String DIRECTION = "direction";
    }
}

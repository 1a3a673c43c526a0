/*
 * Builds the SIP/Bye message text: bye fills action, subaction and data.to, setID optionally adds
 * an id, and toString gives the text to send.
 */
package im.sum.data_types.api.sip;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SIP/Bye: ends the SIP call with a number.
 */
public class SipBye {

    private final JSONObject message = new JSONObject();

    /**
     * Private, so every instance comes from bye with its keys in place.
     */
    private SipBye() {
    }

    public static SipBye bye(String to) {
        SipBye bye = new SipBye();
        try {
            bye.message.put("action", "SIP");
            bye.message.put("subaction", "Bye");
            bye.message.put("data", new JSONObject().put("to", to));
        } catch (JSONException ignored) {
        }
        return bye;
    }

    public SipBye setID(String id) {
        try {
            message.put("id", id);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public String toString() {
        return message.toString();
    }
}

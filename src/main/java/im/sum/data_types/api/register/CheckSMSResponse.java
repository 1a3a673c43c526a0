/*
 * Wraps the server's reply to a CheckSMS request, either built empty with action and subaction set
 * or parsed from a JSON string by the base class. isSuccess reports whether the "status" field
 * reads exactly "Success".
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class CheckSMSResponse extends AbstractJMessage {
    private final String      ACTION_VALUE = "Register";
    private final String      SUBACTION_VALUE = "CheckSMS";
    private final String      SUCCESS = "Success";
    private final String      BLOCK = "Block";

    public CheckSMSResponse() {
        super();
        try{
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch(JSONException e){
        }
    }

    /**
     * Parsing of the JSON text is left to the AbstractJMessage constructor.
     */
    public CheckSMSResponse(String json) {
        super(json);
    }

    @Override
    public boolean isSuccess(){
        try {
            return jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public String getID() {
        return null;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {return null;}

    public static final class Struct {
        public static String ACTION =               "action";
        public static String SUBACTION =            "subaction";
        public static String ID =                   "id";
        public static String COMMENT = "comment";
        public static String STATUS = "status";
    }
}

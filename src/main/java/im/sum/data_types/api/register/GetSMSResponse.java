/*
 * Wraps the server's reply to a GetSMS request, either empty with action and subaction preset or
 * parsed from JSON by the base class. Success is judged from the "comment" field.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetSMSResponse extends AbstractJMessage {
    private final String      ACTION_VALUE = "Register";
    private final String      SUBACTION_VALUE = "GetSMS";
    private final String      SUCCESS = "Success";
    private final String      BLOCK = "Block";

    public GetSMSResponse() {
        super();
        try{
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch(JSONException e){
        }
    }

    /**
     * The base class turns the JSON text into jmessage.
     */
    public GetSMSResponse(String json) {
        super(json);
    }

    @Override
    public boolean isSuccess(){
        try {
            return jmessage.getString(Struct.COMMENT).equals(SUCCESS);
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

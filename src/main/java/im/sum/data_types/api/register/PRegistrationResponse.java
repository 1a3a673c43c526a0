/*
 * Wraps the server's reply to a mobile registration, either empty with action and subaction preset
 * or parsed from JSON by the base class. isSuccess checks that "status" equals "Success", and
 * getID reads "id". A missing key in either gives false or null instead of an exception.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class PRegistrationResponse extends AbstractJMessage {

    private final String        ACTION_VALUE = "Register";
    private final String        SUBACTION_VALUE = "Mobile";
    private final String        SUCCESS = "Success";

    public PRegistrationResponse() {
        super();
        try{
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch(JSONException e){
        }
    }

    public PRegistrationResponse(String json) {
        super(json);
    }


    @Override
    public boolean isSuccess(){
        // The match is case-sensitive: status "SUCCESS" yields false, and a missing "status" key
        // is caught and also yields false.
        try {
            return jmessage.getString(Struct.STATUS).equals(SUCCESS);
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public String getID()  {
        try {
            return jmessage.getString(Struct.ID);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public AbstractJMessage parseResponse(String response) {return null;}

    public static final class Struct {
        public static String ACTION =                "action";
        public static String STATUS =                "status";
        public static String COMMENT =               "comment";
        public static String SUBACTION =             "subaction";
        public static String ID =                    "id";
    }
}

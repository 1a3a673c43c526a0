/*
 * Wraps the server's reply to a log upload as a JSON message: the string constructor hands the
 * reply text to AbstractJMessage, and isSuccess checks its status field.
 */
package im.sum.data_types.api.log;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class WriteLogResponse extends AbstractJMessage {

    private final String ACTION_VALUE = "CrashLogs";
    private final String SUBACTION_VALUE = "Send";
    private final String SUCCESS = "Success";

    /**
     * Builds a response that carries only its own action and subaction values.
     */
    public WriteLogResponse() {
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public WriteLogResponse(String jmessage) {
        super(jmessage);
    }

    /**
     * The log server names the status "Status" (see Struct.STATUS).
     */
    @Override
    public boolean isSuccess() {
        // Only the exact text Success counts; a missing or different status, including a null
        // parameter, gives false.
        return SUCCESS.equals(getParameter(Struct.STATUS));
    }

    @Override
    public String getID() {
        // Null when the reply has no id field.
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

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String STATUS = "Status";
        public static String ID = "id";
    }
}

/*
 * Holds the server reply to a recovery start request, exposing whether its status is Success and
 * an optional comment string. RecoveryStartRequest.parseResponse builds it from the raw reply
 * text.
 */
package im.sum.data_types.api.recovery;

import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class RecoveryResponse extends AbstractJMessage {

    public RecoveryResponse(String raw) {
        super(raw);
    }

    public RecoveryResponse() {
        try {
            this.jmessage.put(Struct.ACTION, "Recovery");
            this.jmessage.put(Struct.SUBACTION, "GetData");
        } catch (JSONException e) {
        }
    }

    @Override
    public AbstractJMessage parseResponse(String raw) {
        return new RecoveryResponse(raw);
    }

    @Override
    public boolean isSuccess() {
        try {
            String status = this.jmessage.getString(Struct.STATUS);
            return status.equals("Success");
        } catch (JSONException ignored) {
        }

        return false;
    }

    /**
     * Check this before getComment, which returns null when the key is absent.
     */
    public boolean isCommentPresent() {
        return this.jmessage.has(Struct.COMMENT);
    }

    public String getComment() {
        try {
            return this.jmessage.getString(ALTLoginResponse.Struct.COMMENT);
        } catch (JSONException ignored) {
        }

        return null;
    }

    @Override
    public String getID() {
        try {
            return this.jmessage.getString(Struct.ID);
        } catch (JSONException ignored) {
        }

        return null;
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String COMMENT = "comment";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String STATUS = "status";
    }
}

/*
 * Wraps a server reply to Recovery/GetData. The raw-string constructor parses a received message,
 * while the no-argument one builds a message carrying only action and subaction.
 */
package im.sum.data_types.api.recovery;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetDataResponse extends AbstractJMessage {

    public GetDataResponse() {
        try {
            this.jmessage.put(Struct.ACTION, "Recovery");
            this.jmessage.put(Struct.SUBACTION, "GetData");
        } catch (JSONException e) {
        }
    }

    public GetDataResponse(String raw) {
        super(raw);
    }

    @Override
    public AbstractJMessage parseResponse(String raw) {
        return new GetDataResponse(raw);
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

    @Override
    public String getID() {
        // Null when no id is present.
        try {
            return this.jmessage.getString(Struct.ID);
        } catch (JSONException ignored) {
        }

        return null;
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String STATUS = "status";
    }
}

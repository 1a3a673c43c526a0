/*
 * Builds the Chats/SendData request: the constructor fixes action and subaction, genericSignal
 * adds the receiver and the SendData object, and setData stores that object under "data". The
 * string constructor instead wraps a server reply, which is how parseResponse uses it.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chats/SendData: hands a signal (SendData) to the messages server, which delivers it to the
 * receiver as a ChatsNewMessage with this account as sender.
 */
public class SendDataRequest extends AbstractJMessage {

    public SendDataRequest() {
        setParameters(Struct.ACTION, "Chats");
        setParameters(Struct.SUBACTION, "SendData");
    }

    public SendDataRequest(String json) {
        super(json);
    }

    public void setData(SendData data) {
        try {
            // A JSONException here is dropped, so the request then goes out without data.
            jmessage.put(Struct.DATA, data.toJson());
        } catch (JSONException ignored) {
        }
    }

    /** A signal with no text. */
    public static SendDataRequest genericSignal(String to, String type) {
        SendData data = new SendData();
        data.setType(type);
        return genericSignal(to, data);
    }

    /** A signal whose text is {"callid": callid}. */
    public static SendDataRequest genericSignal_withCallID(String to, String type, String callid) throws JSONException {
        SendData data = new SendData();
        data.setType(type);
        // The text is itself JSON, e.g. callid "42" gives message {"callid":"42"} inside the data
        // object.
        data.setMessage(new JSONObject().put("callid", callid).toString());
        return genericSignal(to, data);
    }

    public static SendDataRequest genericSignal(String to, SendData data) {
        SendDataRequest request = new SendDataRequest();
        // Every factory ends here, so requests built through them always carry a receiver and
        // data.
        request.setParameters(Struct.RECEIVER, to);
        request.setData(data);
        return request;
    }

    @Override
    public String getID() {
        // Reads the "id" parameter; nothing in this class sets it.
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new SendDataRequest(response);
    }

    public static final class Struct {
        public static final String ACTION = "action";
        public static final String SUBACTION = "subaction";
        public static final String ID = "id";
        public static final String RECEIVER = "receiver";
        public static final String DATA = "data";
    }
}

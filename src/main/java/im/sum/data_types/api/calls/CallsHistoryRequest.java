/*
 * Builds a Chats/CallsHistory request for the given login; the reply becomes a
 * CallsHistoryResponse.
 */
package im.sum.data_types.api.calls;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Chats/CallsHistory: the account's calls as the messages server recorded them.
 */
public class CallsHistoryRequest extends AbstractJMessage {

    public CallsHistoryRequest(String login) {
        // setParameters catches JSONException itself, so no try block is needed here.
        setParameters(Struct.ACTION, "Chats");
        setParameters(Struct.SUBACTION, "CallsHistory");
        setParameters(Struct.LOGIN, login);
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new CallsHistoryResponse(response);
    }

    public static final class Struct {
        public static final String ACTION = "action";
        public static final String SUBACTION = "subaction";
        public static final String ID = "id";
        public static final String LOGIN = "login";
    }
}

/*
 * Wraps the calls-history reply and exposes only its id, read with the literal key because the
 * class has no Struct.
 */
package im.sum.data_types.api.calls;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Reply to Chats/CallsHistory: "calls", the recorded calls, newest first.
 */
public class CallsHistoryResponse extends AbstractJMessage {

    public CallsHistoryResponse(String json) {
        super(json);
    }

    @Override
    public String getID() {
        return getParameter("id");
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new CallsHistoryResponse(response);
    }
}

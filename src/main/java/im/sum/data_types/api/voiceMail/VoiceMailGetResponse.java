/*
 * Wraps the VoiceMailGet reply text; this class gives no accessor for the mail map under "data".
 */
package im.sum.data_types.api.voiceMail;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Reply to Chats/VoiceMailGet (see the request).
 */
public class VoiceMailGetResponse extends AbstractJMessage {

    public VoiceMailGetResponse(String json) {
        super(json);
    }

    @Override
    public String getID() {
        // Same "id" key as the request's Struct.ID.
        return getParameter("id");
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new VoiceMailGetResponse(response);
    }
}

/*
 * Builds the Chats/VoiceMailGet request for one login and parses its reply into a
 * VoiceMailGetResponse.
 */
package im.sum.data_types.api.voiceMail;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Chats/VoiceMailGet: the voice mails left for the login; the reply's "data" is an object of
 * mail id -> {from, to, size, heard, duration, calldate}.
 */
public class VoiceMailGetRequest extends AbstractJMessage {

    /**
     * Unlike the register and security requests, this one sets its parameters through
     * setParameters rather than jmessage.put.
     */
    public VoiceMailGetRequest(String login) {
        setParameters(Struct.ACTION, "Chats");
        setParameters(Struct.SUBACTION, "VoiceMailGet");
        setParameters(Struct.LOGIN, login);
    }

    @Override
    public String getID() {
        // Reads the "id" parameter, the same key the response reads.
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new VoiceMailGetResponse(response);
    }

    public static final class Struct {
        public static final String ACTION = "action";
        public static final String SUBACTION = "subaction";
        public static final String ID = "id";
        public static final String LOGIN = "login";
        /**
         * Key of the reply's mail map; this request does not send it.
         */
        public static final String DATA = "data";
    }
}

/*
 * Pairs a MessageData with a message string. Both are set only in the constructor and are read
 * through getters.
 */
package fm.android.conference.webrtc.storage;

import im.sum.data_types.api.messagesV2.MessageData;

public class QueryDataElement {
    private MessageData messageData;
    private String messageString;

    public MessageData getMessageData() {
        return messageData;
    }

    public String getMessageString() {
        return messageString;
    }

    public QueryDataElement(MessageData messageData, String messageString) {
        this.messageData = messageData;
        this.messageString = messageString;
    }


}

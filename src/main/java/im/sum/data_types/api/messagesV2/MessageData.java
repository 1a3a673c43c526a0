/*
 * Parses a delivered message from JSON text into an object whose fields stay fixed after valueOf,
 * apart from sender, receiver and pushType, which have setters. valueOf is the only path that
 * fills the fields from the wire. The is* helpers then classify the message by its type prefix or
 * by whether it names a room, and getPayload turns the stored push text into a Payload.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.notifications.Payload;
import im.sum.notifications.PushType;

import org.json.JSONObject;

/**
 * One message the messages server delivers (action ChatsNewMessage / GroupChatsNewMessage): who
 * sent it to whom, its type (a call signal type such as "audiocalloffer", or a chat type) and its
 * text; group messages name their room.
 */
public class MessageData {

    private String sender;
    private String receiver;
    private String type;
    private String message;
    private String roomID;
    private boolean encrypted;
    private String payload;
    private PushType pushType;

    public MessageData() {
    }

    /** Reads a delivered message (keys of {@link Struct}). */
    public static MessageData valueOf(String json) {
        // Starting from an empty object means text that is not valid JSON yields a MessageData
        // with every string null and encrypted false, instead of an exception.
        JSONObject object = new JSONObject();
        try {
            object = new JSONObject(json);
        } catch (Exception ignored) {
        }
        MessageData data = new MessageData();
        data.sender = opt(object, Struct.SENDER);
        data.receiver = opt(object, Struct.RECEIVER);
        data.type = opt(object, Struct.TYPE);
        data.message = opt(object, Struct.MESSAGE);
        data.roomID = opt(object, Struct.ROOM_ID);
        // Absent values read as false.
        data.encrypted = object.optBoolean(Struct.ENCRYPTED, false);
        // Kept as raw text; getPayload converts it on each call.
        data.payload = opt(object, Struct.PAYLOAD);
        return data;
    }

    private static String opt(JSONObject object, String key) {
        // isNull is true both for a missing key and for JSON null, so either gives null rather
        // than the text "null"; other values, numbers included, come back as their string form.
        return object.isNull(key) ? null : object.optString(key, null);
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getRoomID() {
        return roomID;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /** The push payload the message came with, or null for a message delivered online. */
    public Payload getPayload() {
        return Payload.getPayload(payload);
    }

    /**
     * valueOf never sets pushType; it stays null until this is called and only shows in toString.
     */
    public void setPushType(PushType pushType) {
        this.pushType = pushType;
    }

    public boolean isAudioCall() {
        // A prefix test, so "audiocalloffer" and any other "audiocall..." type count.
        return type != null && type.startsWith("audiocall");
    }

    public boolean isVideoCall() {
        return type != null && type.startsWith("videocall");
    }

    public boolean isGroupData() {
        // Any roomid present in the JSON makes the message a group one.
        return roomID != null;
    }

    @Override
    public String toString() {
        return "MessageData{sender=" + sender + ", receiver=" + receiver + ", type=" + type
                + ", roomID=" + roomID + ", pushType=" + pushType + ", message=" + message + "}";
    }

    public static final class Struct {
        public static final String SENDER = "sender";
        public static final String RECEIVER = "receiver";
        public static final String TYPE = "type";
        public static final String MESSAGE = "message";
        public static final String ROOM_ID = "roomid";
        public static final String ENCRYPTED = "encrypted";
        public static final String PAYLOAD = "payload";
    }
}

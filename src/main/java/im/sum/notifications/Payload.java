/*
 * Carries what an incoming call screen is built from and turns it to and from JSON text. A Payload
 * is made either by Builder on the sending side or by getPayload from text. toJsonString writes
 * the same Struct keys that getPayload reads, so a round trip keeps every field. The pushed flag
 * is true in a new object and also when the key is missing from the text; only Builder.notPushed
 * clears it.
 */
package im.sum.notifications;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an incoming call screen is opened with: who calls whom (a room for group calls), the call
 * id and kind, and whether the call came by push. Travels as JSON text in intents.
 */
public class Payload {

    private String sender;
    private String reciever;
    private String roomid;
    private boolean encrypted;
    private String callId;
    private PushType type;
    private boolean pushed = true;

    private Payload() {
    }

    /** Null for null or unreadable text. */
    public static Payload getPayload(String json) {
        if (json == null) return null;
        try {
            JSONObject object = new JSONObject(json);
            Payload payload = new Payload();
            payload.sender = opt(object, Struct.SENDER);
            payload.reciever = opt(object, Struct.RECEIVER);
            payload.roomid = opt(object, Struct.ROOM_ID);
            // optBoolean gives false when the key is missing or its value is not a boolean, so old
            // texts read as not encrypted.
            payload.encrypted = object.optBoolean(Struct.ENCRYPTED);
            payload.callId = opt(object, Struct.CALL_ID);
            String type = opt(object, Struct.TYPE);
            // PushType.valueOf throws IllegalArgumentException for a name that is not a constant,
            // such as "CALL". The catch below turns that into a null result rather than a partly
            // filled payload.
            payload.type = type == null ? null : PushType.valueOf(type);
            payload.pushed = object.optBoolean(Struct.PUSHED, true);
            return payload;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String opt(JSONObject object, String key) {
        // isNull is true both for a missing key and for a JSON null, so both become Java null
        // here. Other non-string values come back as text: a number 42 reads as "42".
        return object.isNull(key) ? null : object.optString(key, null);
    }

    public String toJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put(Struct.SENDER, sender);
            object.put(Struct.RECEIVER, reciever);
            object.put(Struct.ROOM_ID, roomid);
            object.put(Struct.ENCRYPTED, encrypted);
            object.put(Struct.CALL_ID, callId);
            // JSONObject.put with a null value removes the key, so unset fields are left out of
            // the text and read back as null by opt.
            object.put(Struct.TYPE, type == null ? null : type.name());
            object.put(Struct.PUSHED, pushed);
        } catch (JSONException ignored) {
        }
        return object.toString();
    }

    public String getSender() {
        return sender;
    }

    public String getReciever() {
        return reciever;
    }

    public String getRoomid() {
        return roomid;
    }

    public String getCallId() {
        return callId;
    }

    public PushType getType() {
        return type;
    }

    public boolean isPushCall() {
        return pushed;
    }

    /**
     * Decided by the room id alone, not by type. A payload with a room id counts as a group call
     * even if its type is AUDIOCALL.
     */
    public boolean isGroup() {
        return roomid != null;
    }

    @Override
    public String toString() {
        // Logs show the same text an intent carries.
        return toJsonString();
    }

    public static class Builder {
        /**
         * Every setter writes into this one object and build hands that same object out. A setter
         * called after build changes the payload already returned.
         */
        private final Payload payload = new Payload();

        /** The call came over the open messages connection, not by push. */
        public Builder notPushed() {
            payload.pushed = false;
            return this;
        }

        public Builder setReciever(String reciever) {
            payload.reciever = reciever;
            return this;
        }

        public Builder setSender(String sender) {
            payload.sender = sender;
            return this;
        }

        public Builder setRoomid(String roomid) {
            payload.roomid = roomid;
            return this;
        }

        public Builder setEncrypted(boolean encrypted) {
            payload.encrypted = encrypted;
            return this;
        }

        public Builder setCallId(String callId) {
            payload.callId = callId;
            return this;
        }

        public Builder setType(PushType type) {
            payload.type = type;
            return this;
        }

        public Payload build() {
            return payload;
        }
    }

    /**
     * JSON keys shared by the reader and the writer. Renaming one changes the text format both
     * ways, and texts written before the change no longer fill that field.
     */
    public static final class Struct {
        public static final String SENDER = "sender";
        public static final String RECEIVER = "receiver";
        public static final String ROOM_ID = "roomid";
        public static final String ENCRYPTED = "encrypted";
        public static final String CALL_ID = "callid";
        public static final String TYPE = "type";
        public static final String PUSHED = "pushed";
    }
}

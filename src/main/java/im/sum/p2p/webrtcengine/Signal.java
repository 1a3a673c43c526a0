/*
 * Turns a call event into a SendDataRequest for the messages connection. A caller picks the kind
 * through a static factory, sets the fields that kind needs, calls build, then calls execute with
 * the client. build chooses the data type from the channel and kind, writes the body, and adds the
 * room id and call id when present. It then picks the receiver.
 */
package im.sum.p2p.webrtcengine;

import im.sum.connections.BaseClient;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.messagesV2.SendData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.p2p.engine.ChannelType;
import im.sum.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * A call signal ready to go out on the messages connection as a SendData request. The builder
 * writes the text: an offer/answer {type, sdp, callid}, a candidate {sdpMid, sdpMLineIndex,
 * candidate, callid}, or for a group signal the room id; the signal type comes from the channel
 * and the kind of signal.
 */
public class Signal {

    private static final String TAG = "Signal";

    /**
     * Selects which Builder fields build reads and which channel type string it sends.
     */
    private enum Kind { OFFER_ANSWER, CANDIDATE, BYE, UPDATE }

    private final SendDataRequest request;

    private Signal(SendDataRequest request) {
        this.request = request;
    }

    public static Builder newOfferAnswer() {
        return new Builder(Kind.OFFER_ANSWER);
    }

    public static Builder newCandidate() {
        return new Builder(Kind.CANDIDATE);
    }

    public static Builder newBye() {
        return new Builder(Kind.BYE);
    }

    public static Builder newUpdate() {
        return new Builder(Kind.UPDATE);
    }

    public void execute(BaseClient client) {
        request.execute(client);
    }

    @Override
    public String toString() {
        return request.toString();
    }

    public static class Builder {
        private final Kind kind;
        private String callid;
        private SessionDescription sessionDescription;
        private IceCandidate iceCandidate;
        private String users;
        private ChannelType channelType;
        private String type;
        private boolean isGroup;
        private GroupData group;

        private Builder(Kind kind) {
            this.kind = kind;
        }

        public Builder callid(String callid) {
            this.callid = callid;
            return this;
        }

        public Builder sessionDescription(SessionDescription sessionDescription) {
            this.sessionDescription = sessionDescription;
            return this;
        }

        public Builder iceCandidate(IceCandidate iceCandidate) {
            this.iceCandidate = iceCandidate;
            return this;
        }

        public Builder users(String users) {
            this.users = users;
            return this;
        }

        public Builder type(ChannelType channelType) {
            this.channelType = channelType;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder isGroup(boolean isGroup) {
            this.isGroup = isGroup;
            return this;
        }

        public Builder group(GroupData group) {
            this.group = group;
            return this;
        }

        public Signal build() {
            SendData data = new SendData();
            JSONObject message = null;
            try {
                switch (kind) {
                    case OFFER_ANSWER:
                        // This kind needs both sessionDescription and channelType, because the
                        // next statement reads the description's type and a field of the channel.
                        message = UtilsEngine.toJson(sessionDescription);
                        // A description of type OFFER becomes channelType.OFFER, e.g.
                        // "audiocalloffer". Every other description type is sent as the channel's
                        // answer signal.
                        data.setType(sessionDescription.type == SessionDescription.Type.OFFER
                                ? channelType.OFFER : channelType.ANSWER);
                        break;
                    case CANDIDATE:
                        message = UtilsEngine.toJson(iceCandidate);
                        // A string set through type(String) overrides the channel's candidate
                        // type; only without it is channelType needed.
                        data.setType(type != null ? type : channelType.CANDIDATE);
                        break;
                    // Bye and update carry no body of their own. The message stays null unless a
                    // room id or call id is added below.
                    case BYE:
                        data.setType(channelType.BYE);
                        break;
                    case UPDATE:
                        data.setType(channelType.UPDATE);
                        break;
                }
                // Both the flag and a group are required; a group set without isGroup(true) adds
                // nothing.
                if (isGroup && group != null) {
                    message = message == null ? new JSONObject() : message;
                    message.put("roomid", group.getRoomID());
                }
                if (callid != null) {
                    message = message == null ? new JSONObject() : message;
                    message.put("callid", callid);
                }
            } catch (JSONException e) {
                // A JSONException is only logged. The request is still built with whatever the
                // message held before the failure.
                Log.e(TAG, "build", e);
            }
            // When nothing was written, for example a bye with no call id and no group, the data
            // gets no message at all.
            if (message != null) data.setMessage(message.toString());
            // An explicit users value wins. Otherwise a group signal goes to the room id, and any
            // other signal gets a null receiver. Example: users unset, isGroup true, room "r1"
            // gives receiver "r1".
            String receiver = users != null ? users : isGroup && group != null ? group.getRoomID() : null;
            SendDataRequest request = SendDataRequest.genericSignal(receiver, data);
            // The room id goes out as a request parameter as well as inside the message body.
            if (isGroup && group != null) request.setParameters("roomid", group.getRoomID());
            return new Signal(request);
        }
    }
}

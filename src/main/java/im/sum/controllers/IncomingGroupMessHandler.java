/*
 * Parses an incoming group-chat message. If it is an audio or video call signal, it is routed by
 * its type to the account's group P2P controller; any other message is only logged.
 */
package im.sum.controllers;

import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.p2p.controllers.GroupP2PController;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;
import im.sum.utils.Log;

/**
 * GroupChatsNewMessage: a message to one of the account's group chats.
 */
public class IncomingGroupMessHandler implements IncomingHandler {

    private static final String TAG = "IncomingGroupMessHandler";
    private final Account account;

    public IncomingGroupMessHandler(Account account) {
        this.account = account;
    }

    @Override
    public void handle(String message) {
        MessageData data = MessageData.valueOf(message);
        Log.d(TAG, account + ": " + data);
        if (data.isAudioCall() || data.isVideoCall()) callSignal(data);
    }

    /** A group call signal goes to the account's group call controller. */
    private void callSignal(MessageData data) {
        // The channel type decides which set of type strings the message type is compared against.
        // A message flagged as both audio and video counts as audio.
        ChannelType t = data.isAudioCall() ? ChannelType.AUDIO_CALL : ChannelType.VIDEO_CALL;
        GroupP2PController controller = account.getGroupP2PController();
        String type = data.getType();
        // An offer and an answer both go to incomingCall. A type that matches no branch is dropped
        // without notice. type must not be null, because equals is called on it.
        if (type.equals(t.OFFER) || type.equals(t.ANSWER)) controller.incomingCall(data.getMessage(), data);
        else if (type.equals(t.CANDIDATE)) controller.receiveCallCandidate(data.getMessage(), data);
        else if (type.equals(t.BYE)) controller.remoteCallDisconnect(data);
        else if (type.equals(t.UPDATE)) controller.update(data, t);
        else if (type.equals(t.RESPAWN)) controller.respawn(data, t);
    }
}

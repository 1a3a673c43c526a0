/*
 * Routes group-call signalling for one account through two maps keyed by room ID: running call
 * engines (PeersManager) and call items that buffer offers, answers and ICE candidates per sender.
 * Incoming offers and candidates are stored in the room's item and, when an engine for the room
 * exists, are also forwarded to it on the main thread. Without an engine, an offer may open the
 * call screen instead. initiateCall registers an engine and either drains the buffered item into
 * it or creates a local-initiator item. A login response relinks initiator sessions that are no
 * longer linked.
 */
package im.sum.p2p.controllers;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.common.eventbus.Subscribe;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.SumOutBoxCallIndicator;
import fm.android.conference.webrtc.VideoCallActivity;

import im.sum.connections.MessagesClient;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.data_types.api.messagesV2.SendData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.notifications.NotificationsController;
import im.sum.notifications.Payload;
import im.sum.p2p.CallItem;
import im.sum.p2p.P2PUtiles;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.GroupCallItem;
import im.sum.p2p.webrtcengine.PeersManager;
import im.sum.p2p.webrtcengine.Signal;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.calls.CallIncomingActivity;

import java.util.Map;
import java.util.TreeMap;

public class GroupP2PController implements AbstractP2PController {
    public static String TAG = GroupP2PController.class.toString();
    private final Account account;
    /**
     * TreeMap with natural ordering rejects null keys, so a null room ID fails on lookup as well
     * as on insert.
     */
    private final Map<String, PeersManager> p2pCallConnections = new TreeMap<>();
    private final Map<String, GroupCallItem> incomingCalls = new TreeMap<>();
    private MessageClientListener messageClientListener;
    public GroupP2PController(Account account) {
        this.account = account;
        // The listener is handed to the messages client; its onEvent handles ALTLoginResponse.
        messageClientListener = new MessageClientListener();
        ((MessagesClient)this.account.getConnections().getMessagesClient()).register(messageClientListener);
    }

    /**
     * Only sends a group update signal for the room; no local state is read or changed.
     */
    public void checkMissed(String sender, ChannelType t) {
        updateCallState(sender, t);
    }

    private GroupCallItem createCallItem(String offerAnswer, MessageData messageData, String roomID) {
        // Reuses the room's item when one exists (for example, one created by an earlier
        // candidate), so the initiator stays the first sender seen. Each call records the latest
        // sender and adds its offer/answer under that sender.
        GroupCallItem callItem = incomingCalls.get(roomID);
        if(callItem == null) {
            callItem = new GroupCallItem(false, roomID, account.getGroup(roomID));
            callItem.setCallInitiator(messageData.getSender());
            callItem.setContact(account.getContact(roomID));
        }
        callItem.setSender(messageData.getSender());
        callItem.addOfferAnswer(messageData.getSender(), offerAnswer);
        incomingCalls.put(roomID, callItem);
        return callItem;
    }

    public void removeCall(String sender) {
        Log.d(TAG, "removeCall: " + sender);
        // The busy flag is cleared even when neither map holds the key. Both maps are keyed by
        // room ID, so the argument must be a room ID to remove anything.
        SUMApplication.app().setBusy(false);
        p2pCallConnections.remove(sender);
        incomingCalls.remove(sender);
    }

    @Override
    public void respawn(MessageData messageData, ChannelType t) {
        String sender = messageData.getRoomID();
        PeersManager peersManager = p2pCallConnections.get(sender);
        // An existing engine resends its own signal. Without one, an UPDATE data message goes to
        // the room.
        if(peersManager != null) {
            Log.d(TAG, "respawnSignal: " + peersManager);
            peersManager.respawnSignal(messageData);
        }else {
            SendDataRequest request = new SendDataRequest();
            request.setParameters(SendDataRequest.Struct.RECEIVER, sender);
            SendData data = new SendData();
            data.setType(t.UPDATE);
            data.setOpponent();
            data.setMy();
            request.setData(data);

            request.execute(account.getConnections().getMessagesClient());
        }
    }

    @Override
    public void update(MessageData messageData, ChannelType t) {
        String contact = messageData.getSender();
        Log.d(TAG, "update: " + contact + " " + t);
        CallItem call = incomingCalls.get(messageData.getRoomID());
        // A bye is sent only when the room has no item or its item is finished; a live call
        // ignores the update.
        if(call == null || call.isFinished()){
            Signal.newBye().isGroup(true).group(account.getGroup(messageData.getRoomID())).type(t).build()
                    .execute(account.getConnections().getMessagesClient());
        }
    }

    public void updateCallState(String roomID, ChannelType t) {
        Log.d(TAG, "updateCallState " + roomID + " " + t);
        Signal.newUpdate().isGroup(true).group(account.getGroup(roomID)).type(t).build()
                .execute(account.getConnections().getMessagesClient());
    }

    public void initiateCall(PeersManager callEgine) {
        Log.d(TAG, "initiateCall: " + callEgine);
        // A null engine does nothing, and the busy flag stays unchanged.
        if(callEgine != null) {
            SUMApplication.app().setBusy(true);
            String groupID = callEgine.getGroupID();
            Log.d(TAG, "callEngine. groupID " + groupID);
            p2pCallConnections.put(groupID, callEgine);

            GroupCallItem item = incomingCalls.get(groupID);
            // A live item means remote offers or candidates arrived first. Offers are drained
            // before candidates, since WebRTC needs the remote description before it can add
            // candidates.
            if(item != null && !item.isFinished()) {
                callEgine.setCallItem(item);
                item.drainOfferAnswers(callEgine);
                item.drainCandidates(callEgine);
            }else {   // local initiator
                callEgine.link();
                item = new GroupCallItem(true, groupID, account.getGroup(groupID));
                item.setCallInitiator(account.getLogin());
                incomingCalls.put(groupID, item);
                callEgine.setCallItem(item);
            }

            // Both branches end here, so the channel type and contact are set for remote and local
            // calls alike.
            item.setChannelType(callEgine.getChannelType());
            item.setContact(account.getContact(groupID));
        }
    }

    @Override
    public void receiveCallCandidate(String candidate, MessageData messageData) {
        if(P2PUtiles.isEmpty(candidate)) return;
        String roomID = messageData.getRoomID();
        // The engine is looked up before the item is touched. A candidate is both kept in the item
        // for a later drain and forwarded when an engine exists.
        PeersManager p2pCallConnection = p2pCallConnections.get(roomID);
        final GroupCallItem item = incomingCalls.get(roomID);
        if (item != null) {
            // a call item for this room already exists
            Log.d(TAG, "receiveCallCandidate exsist: " + roomID + " " + messageData.getSender());
            item.addCandidate(candidate, messageData.getSender());
        } else {
            Log.d(TAG, "receiveCallCandidate new: " + roomID + " " + messageData.getSender());
            // A candidate arriving before any offer creates the item and marks its sender as
            // initiator.
            final GroupCallItem callItem = new GroupCallItem(false, roomID, account.getGroup(roomID));
            callItem.setCallInitiator(messageData.getSender());
            callItem.addCandidate(candidate, messageData.getSender());
            callItem.setContact(account.getContact(roomID));
            incomingCalls.put(roomID, callItem);
        }

        if (p2pCallConnection != null) {
            // On the main thread, after the offer or answer posted before it.
            new Handler(Looper.getMainLooper()).post(() -> p2pCallConnection.receiveCandidate(candidate, messageData.getSender()));
        }
    }

    @Override
    public void missedCall(MessageData messageData) {}

    @Override
    public void incomingCall(String offerAnswer, MessageData messageData) {
        String roomID = messageData.getRoomID();
        if(P2PUtiles.isEmpty(offerAnswer)) return;
        // The offer is stored before the engine check, so an engine registered later can still
        // drain it.
        final GroupCallItem callItem = createCallItem(offerAnswer, messageData, roomID);
        Log.d(TAG, "incomingCall: " + offerAnswer + " " + roomID);
        PeersManager callEngine = p2pCallConnections.get(roomID);
        Log.d(TAG, "incomingCall: " + callEngine);
        if (callEngine != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callEngine.receiveOfferAnswer(offerAnswer, messageData.getSender());
                }
            });
        } else {
            if (account != null) {
                // The current opponent is set before the busy check, so a rejected call still
                // changes it.
                account.getOpponents().setCurrentOpponent(roomID);
                try {
                    Log.d(TAG, "isBusy check: " + check(roomID));
                    // check is true when the room ID matches an account held on this device. A
                    // rejected call drops its item so a later offer starts fresh.
                    if (SUMApplication.app().isBusy() || check(roomID)){
                        Log.d(P2PController.TAG, "isBusy check: " + check(roomID));
                        incomingCalls.remove(roomID);
                        return;
                    }

                    // The item is kept but no screen is opened.
                    if (callItem.isFast()) return;
                    Opponents.setOpponent(roomID);
                    Intent intent;
                    Payload payload;
                    Log.d(TAG, "channelType: " + callItem.isPushed());
                    // The activity class follows the item's channel type.
                    if(callItem.getChannelType() == ChannelType.VIDEO_CALL) {
                        intent = new Intent(SUMApplication.app(), VideoCallActivity.class);
                    }else {
                        intent = new Intent(SUMApplication.app(), AudioCallActivity.class);
                    }
                    payload = new Payload.Builder()
                            .setEncrypted(false)
                            .setReciever(account.getLogin())
                            .setRoomid(roomID)
                            .setSender(messageData.getSender())
                            .build();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // USER_LOGIN and GROUP_ROOM_ID both carry the room ID.
                    intent.putExtra("USER_LOGIN", roomID);
                    intent.putExtra("RECEIVER_LOGIN", account.getLogin());
                    intent.putExtra("CALL_TYPE", ChannelType.AUDIO_CALL);
                    intent.putExtra("GROUP_ROOM_ID", roomID);
                    intent.putExtra("PAYLOAD", payload.toJsonString());
                    intent.putExtra("PUSH_CALL", false);
                    SumOutBoxCallIndicator callIndicator = new SumOutBoxCallIndicator();
                    // During a GSM call or an active audio session, a missed-call notification
                    // replaces the call screen.
                    if(callIndicator.isGsmCallActive() || callIndicator.isInCommunication()) {
                        NotificationsController.getInstance().applyMissedGsmCall(payload, account);
                    } else
                        SUMApplication.app().startActivity(intent);
                }catch (Exception e){
                    // Any failure here is only logged, and the item stays in incomingCalls.
                    Log.d(TAG, "exception " + e);
                }
            }
        }
    }

    @Override
    public void audioPause(MessageData messageData) {
        Log.d(TAG, "audioPause: ");
    }

    @Override
    public void audioResume(MessageData messageData) {
        Log.d(TAG, "audioResume: ");
    }

    @Override
    public void remoteCallDisconnect(MessageData messageData) {
        String roomID = messageData.getRoomID();
        Log.d(TAG, "remoteCallDisconnect: " + roomID + " sender: " + messageData.getSender());
        // With an engine, only the sender's leg is dropped, and the engine stays registered.
        // Without one, a broadcast is sent whose action is the incoming-call activity's class
        // string.
        if (p2pCallConnections.get(roomID) != null) {
            p2pCallConnections.get(roomID).remoteDisconnect(messageData.getSender());
        } else {
            Intent intent = new Intent(CallIncomingActivity.class.toString());
            SUMApplication.app().sendBroadcast(intent);
        }
        // The end event is posted in both cases, before the room's item is removed.
        eventBus.post(new EndEvent(messageData.getSender()));
        incomingCalls.remove(roomID);
    }

    public class MessageClientListener extends ClientEventListner{
        @Subscribe
        public void onEvent(ALTLoginResponse altLoginResponse){
            Log.d(TAG, "MessaageClientListner ");
            for (PeersManager connecttion : p2pCallConnections.values()){
                /*creating a new session if the session has already closed*/
                if(connecttion.isInitiator() && !connecttion.isLink()){
                    connecttion.reinitialization();
                    connecttion.link();
                }
            }
        }
    }

    public boolean check(String opponent){
        try{
            int accountNumber = SUMApplication.app().getAccountManager().getAccountNumber(opponent);
            // -1 means no such account. Any exception from the lookup also yields false.
            return (accountNumber == -1) ? false : true;
        }catch (Exception e){

        }
        return false;
    }
}

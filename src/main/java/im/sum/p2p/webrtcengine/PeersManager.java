/*
 * Runs a mesh group call: one P2PDirection per other group member, keyed by login, all sending the
 * one local audio stream and sharing one factory, ICE server list and messages client. The caller
 * calls link() to offer to every member. A receiver, on its first offer or answer, makes the
 * direction to the call initiator an answerer and offers to all others. Incoming signals are
 * routed to the direction of their sender; ICE connections and remote hang-ups are reported to the
 * CallListener. callItem must be set before a receiver gets its first offer or answer.
 */
package im.sum.p2p.webrtcengine;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Optional;

import im.sum.connections.BaseClient;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * Class that defines all real-time parties
 */
public class PeersManager {

    private static final String TAG = PeersManager.class.getSimpleName();

    /**
     * Concurrent map from member login to direction; entries go on a remote hang-up and all are
     * cleared on dispose.
     */
    private Map<String, P2PDirection> directions;
    /**
     * Set only by link(), so it is true on the caller and false on receivers.
     */
    private boolean isInitiator;
    private List<String> contacts;
    /**
     * Makes the receiver's one-time setup in receiveOfferAnswer run only once.
     */
    private boolean isOwnDirectionStarted;
    GroupData group;
    private ChannelType type;
    private CallListener uiListener;
    GroupCallItem callItem;
    final PeerConnectionFactory factory;
    final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    final MediaStream localMediaStream;
    final BaseClient messagesClient;

    /**
     * One direction (peer connection) to each other member of the group, all sending the one local
     * audio stream; signals go out on the account's messages connection.
     */
    public PeersManager(Account account, GroupData group, ChannelType type, CallListener uiListener) {
        this.group = group;
        this.type = type;
        this.uiListener = uiListener;
        messagesClient = account.getConnections().getMessagesClient();
        factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        // ICE servers and the local stream must be ready before the loop below, because each
        // direction copies them in its constructor.
        UtilsEngine.addIceServer(account, iceServers, account.getCurrentNode());
        localMediaStream = factory.createLocalMediaStream("ARDAMS");
        localMediaStream.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints())));
        // Copies the member list and drops the own login so no direction to self is made.
        contacts = new ArrayList<>(group.getGroupUsers());
        contacts.remove(account.getLogin());
        directions = new ConcurrentHashMap<>();
        for (String contact : contacts) {
            directions.put(contact, new P2PDirection(contact, this));
        }
    }

    public boolean isInitiator() {
        return isInitiator;
    }

    /**
     * Example: A calls B and C. B's first signal, say A's offer, makes B's direction to A the
     * answerer and makes the still-offering direction to C send an offer. Then A's offer goes to
     * B's direction to A, which sets it and answers. The setup is triggered by the first signal
     * from any sender, not only the initiator's.
     */
    public void receiveOfferAnswer(String offerAnswer, final String sender) {
        Log.d(TAG, "" + sender + " receiveOfferAnswer:" + offerAnswer);
        if( !isInitiator && !isOwnDirectionStarted){
            isOwnDirectionStarted = true;
            final P2PDirection p2PDirection = directions.get(callItem.getCallInitiator());
            if( p2PDirection != null){
                p2PDirection.setInitiator(false);
            }
            for(P2PDirection direcs : directions.values() ){
                if(direcs.isInitiator()) {
                    Log.d(TAG, "" + sender + " new init direcs:" + direcs);
                    direcs.link();
                }
            }

        }
        // Signals from a login with no direction are dropped.
        Optional<P2PDirection> p2PDirection = Optional.fromNullable(directions.get(sender));
        if (p2PDirection.isPresent()) {
            p2PDirection.get().offerAnswer(offerAnswer);
        }
    }

    public void receiveCandidate(String candidate, final String sender) {
        Log.d(TAG, "" + sender + " receiveCandidate:" + candidate);
        Optional<P2PDirection> p2PDirection = Optional.fromNullable(directions.get(sender));
        if (p2PDirection.isPresent()) {
            p2PDirection.get().candidate(candidate);
        }
    }

    public void link() {
        Log.d(TAG, "link");
        // Set before linking, so the directions ignore offers that cross their own.
        isInitiator = true;
        for(P2PDirection direction : directions.values()){
            direction.link();
        }
        Log.d(TAG, "createOffer(link) success: " + contacts + " " + isInitiator);
    }

    /**
     * True when at least one direction is ICE-connected.
     */
    public boolean isLink() {
        return hasAvailableDirections();
    }

    /**
     * Takes candidates already parsed, as replayed by GroupCallItem.drainCandidates.
     */
    public void receiveCandidate(IceCandidate candidate, String sender) {
        Optional<P2PDirection> p2PDirection = Optional.fromNullable(directions.get(sender));
        if (p2PDirection.isPresent()) {
            p2PDirection.get().candidate(candidate);
        }
    }

    /** A member's direction is ICE-connected: the call screen marks the member connected. */
    void onConnected(String contact) {
        uiListener.onUIReady(contact);
    }

    /**
     * Replays what our direction to that sender has sent; unknown senders are ignored.
     */
    public void respawnSignal(MessageData data) {
        Log.d(TAG, "" + data.getSender() + " respawnSignal:" + data);
        Optional<P2PDirection> p2PDirection = Optional.fromNullable(directions.get(data.getSender()));
        if (p2PDirection.isPresent()) {
            p2PDirection.get().respawnSignal(data);
        }
    }

    public String getGroupID() {
        return group.getRoomID();
    }

    public ChannelType getChannelType() {
        return type;
    }

    /**
     * Closes every direction; a local hang-up (manual) first tells the members left with a group
     * bye.
     */
    public void dispose(boolean manual) {
        // A bye goes out only for a local hang-up and only while members are left to receive it.
        if (manual && !directions.isEmpty()) {
            Signal.newBye().isGroup(true).group(group).type(type).build().execute(messagesClient);
        }
        for (P2PDirection direction : directions.values()) {
            direction.remoteDisconnect();
        }
        directions.clear();
        // The factory is disposed after every connection it made; the manager cannot be used
        // afterwards.
        factory.dispose();
    }

    public void reinitialization() {

    }

    public void remoteDisconnect(final String sender) {
        // Posted to the main thread, so the removal, the check and the listener calls run there in
        // order.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Optional<P2PDirection> dRemoved = Optional.fromNullable(directions.remove(sender));
                if( dRemoved.isPresent() ){
                    dRemoved.get().remoteDisconnect();
                    uiListener.onFinishCall(sender);
                }
                // Example: B hangs up while C is still connecting; C is not CONNECTED, so the call
                // is disposed as not manual even though C remains.
                if( directions.size() <  1 || !hasAvailableDirections() ){
                    uiListener.onDisposeUIThread(false);
                }
            }
        });
    }

    private boolean hasAvailableDirections() {
        // Scans every direction; an empty map gives false.
        for(P2PDirection d : directions.values()){
            if( d.isConnected() ){
                return true;
            }
        }
        return false;
    }

    public GroupCallItem getCallItem() {
        return callItem;
    }

    public void setCallItem(GroupCallItem callItem) {
        this.callItem = callItem;
    }
}

/*
 * Holds the data of one group call: the group, who started the call, and the offers, answers and
 * ICE candidates that arrive before a PeersManager can take them. The drain methods later replay
 * what was kept into the manager and empty the stores, so each stored signal is handed over once.
 * The opponent shown is the group's room name and the avatar is the group one.
 */
package im.sum.p2p.webrtcengine;

import android.graphics.drawable.Drawable;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.gson.internal.$Gson$Preconditions;

import im.sum.configuration.Resources;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.JSONUtiles;
import im.sum.p2p.CallItem;
import im.sum.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * Class that brings the information required for the communication of the parties
 */
public class GroupCallItem extends CallItem {

    /**
     * Required: the constructor fails with a NullPointerException on a null group.
     */
    private final GroupData groupData;

    /**
     * A Guava synchronized multimap: single puts lock on their own, but iteration must hold the
     * map's lock, which is why drainCandidates synchronizes on it.
     */
    private Multimap<String, IceCandidate> candidateMap = Multimaps.synchronizedMultimap(HashMultimap.create());

    /**
     * Keyed by the description text with the sender as value; drainOfferAnswers swaps them back
     * into (sender, description). A plain HashMap, so replay order is not the arrival order.
     */
    private Map<String, String> offerAnswerMap = new HashMap<>();
    private String sender;
    private String callInitiator;

    public GroupCallItem(boolean isCallReceiver, String who, GroupData group) {
        super(isCallReceiver, who);
        groupData = $Gson$Preconditions.checkNotNull(group);
    }

    /**
     * The candidate is parsed on arrival; text that fails to parse is logged and dropped, not
     * stored.
     */
    public void addCandidate(String candyJSON, String sender) {
        try {
            JSONObject jsonObject = JSONUtiles.unescapeJSON(candyJSON);
            candidateMap.put(sender, UtilsEngine.newIceCandidate(jsonObject));
        } catch (Exception e) {
            Log.d("P2PDirection", "Exception: " + e);
        }
    }

    @Override public String getOpponent() { return groupData.getRoomName(); }

    /**
     * Synchronized on this item, the same lock drainOfferAnswers holds, so nothing is added while
     * the map is replayed and cleared.
     */
    public synchronized void addOfferAnswer(String offerAnswer, String sender) {
        offerAnswerMap.put(offerAnswer, sender);
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override public Drawable getAvatar() {
        return Resources.Avatar.GROUP;
    }

    public synchronized void drainOfferAnswers(PeersManager manager) {
        for (Map.Entry<String, String> entry : offerAnswerMap.entrySet()) {
            manager.receiveOfferAnswer(entry.getValue(), entry.getKey());
        }
        offerAnswerMap.clear();
    }

    /** Hands the candidates kept per sender to the manager, then empties the store. */
    public void drainCandidates(PeersManager manager) {
        // Replay and clear run under one lock, so a candidate put in between cannot be cleared
        // without having been replayed.
        synchronized (candidateMap) {
            for (Map.Entry<String, IceCandidate> entry : candidateMap.entries()) {
                manager.receiveCandidate(entry.getValue(), entry.getKey());
            }
            candidateMap.clear();
        }
    }

    public String getCallInitiator() {
        return callInitiator;
    }

    public void setCallInitiator(String callInitiator) {
        this.callInitiator = callInitiator;
    }

    public GroupData getGroup() {
        return groupData;
    }
}

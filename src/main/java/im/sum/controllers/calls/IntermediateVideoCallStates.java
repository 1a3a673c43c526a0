/*
 * Holds the per-call state of a video call in plain fields: direction and push flags, call ID,
 * offer text, opponent address, push payload, one offer/answer signal and a list of candidate
 * signals. Each setter overwrites its field, and the status starts FREE. Nothing here synchronizes
 * access, so callers on different threads must coordinate themselves.
 */
package im.sum.controllers.calls;

import im.sum.notifications.Payload;
import im.sum.p2p.webrtcengine.Signal;

import java.util.ArrayList;
import java.util.List;

public class IntermediateVideoCallStates {
    private boolean isPushed;

    private boolean isIncoming;
    private String callID;
    private String offer;
    private String opponent;
    private Payload pushPayload;

    private boolean respawnSent = false;

    private Signal signalOfferAnswer = null;
    /**
     * Starts empty and grows through addCandidateForRespawn until clearCandidatesForRespawn
     * empties it; duplicates are kept in the order added.
     */
    private List<Signal> candidatesForRespawn = new ArrayList<>();

    /**
     * isFree and isBusy compare against this value, so exactly one of them is true unless
     * setCallStatus(null) is called, which makes both false.
     */
    private CallStatus callStatus = CallStatus.FREE;

    // Setters / Getters
    public void setIncoming(boolean incoming) {
        this.isIncoming = incoming;
    }
    public boolean isIncoming() {
        return this.isIncoming;
    }

    public void setPushed(boolean pushed) {
        this.isPushed = pushed;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }
    public String getCallID() {
        return this.callID;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }
    public String getOffer() {
        return this.offer;
    }

    public void setOpponent(String addr) {
        this.opponent = addr;
    }
    public String getOpponent() {
        return this.opponent;
    }

    public CallStatus getCallStatus() {
        return this.callStatus;
    }
    public boolean isFree() {
        return this.callStatus == CallStatus.FREE;
    }
    public boolean isBusy() {
        return this.callStatus == CallStatus.BUSY;
    }
    public void setCallStatus(CallStatus status) {
        this.callStatus = status;
    }

    public void setPushPayload (Payload payload) {
        this.pushPayload = payload;
    }

    public Signal getSignalOfferAnswer() {
        return this.signalOfferAnswer;
    }
    public void setSignalOfferAnswer(Signal s) {
        this.signalOfferAnswer = s;
    }

    public void clearCandidatesForRespawn() {
        this.candidatesForRespawn.clear();
    }

    public void addCandidateForRespawn(Signal s) {
        this.candidatesForRespawn.add(s);
    }

    /**
     * Hands out the live list rather than a copy, so adding to or clearing the returned list
     * changes this object's candidates.
     */
    public List<Signal> getCandidateForRespawn() {
        return this.candidatesForRespawn;
    }

    /**
     * Package-private, so only code in im.sum.controllers.calls can name FREE or BUSY when calling
     * setCallStatus.
     */
    enum CallStatus {
        FREE,
        BUSY,
    }
}

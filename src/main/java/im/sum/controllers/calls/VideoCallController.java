/*
 * A singleton that keeps one record of a pending video call. An offer fills the record only while
 * it is free, and a bye from the same opponent clears it. Answers, candidates, updates, ready,
 * respawn, pause and resume are only logged. A missed-call push becomes a notification for the
 * addressed account on this device.
 */
package im.sum.controllers.calls;

import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.notifications.NotificationsController;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

/**
 * Video call signals. This client has no video engine: an offer is recorded as the intermediate
 * state of a video call (which makes audio offers meanwhile be refused) until its bye, a missed
 * video call is notified, and the rest is logged.
 */
public class VideoCallController extends GeneralCallsController {

    private static final String TAG = "VideoCallController";
    /**
     * Created lazily under the class lock in getInstance, so every caller shares the one state
     * record.
     */
    private static VideoCallController instance;
    private final IntermediateVideoCallStates states = new IntermediateVideoCallStates();

    private VideoCallController() {
    }

    public static synchronized VideoCallController getInstance() {
        if (instance == null) instance = new VideoCallController();
        return instance;
    }

    public IntermediateVideoCallStates getIntermediateCallStates() {
        return states;
    }

    public void onMessagesAltLogin() {
        Log.d(TAG, "messages connection logged in, video call state: " + states.getCallStatus());
    }

    public void incomingCall(MessageData data) {
        // A second offer is ignored while a call is recorded, so the first opponent and offer stay
        // in place.
        if (!states.isFree()) return;
        states.setCallStatus(IntermediateVideoCallStates.CallStatus.BUSY);
        states.setIncoming(true);
        states.setOpponent(data.getSender());
        states.setOffer(data.getMessage());
        try {
            // The call id is read from the offer's escaped JSON. If the offer has no callid, the
            // id is null. If unescapeJSON throws a RuntimeException, the id is also null, and the
            // call is still recorded.
            states.setCallID(JSONUtiles.unescapeJSON(data.getMessage()).optString("callid", null));
        } catch (RuntimeException e) {
            states.setCallID(null);
        }
    }

    public void remoteCallDisconnect(MessageData data) {
        // A bye from anyone other than the recorded opponent, or one with no sender, leaves the
        // state busy.
        if (data.getSender() != null && data.getSender().equals(states.getOpponent())) {
            states.setCallStatus(IntermediateVideoCallStates.CallStatus.FREE);
            states.setOpponent(null);
            states.setOffer(null);
            states.setCallID(null);
        }
    }

    public void missedCallPush(MessageData data) {
        Account account = SUMApplication.app().getAccountManager().getAccount(data.getReceiver());
        // When no account on this device matches the receiver, no notification is shown.
        if (account != null) NotificationsController.getInstance().showMissedCall(data, account);
    }

    public void onVideoCallAnswer(MessageData data) {
        Log.d(TAG, "answer: " + data);
    }

    public void receiveVideoCallCandidate(MessageData data) {
        Log.d(TAG, "candidate: " + data);
    }

    public void update(MessageData data) {
        Log.d(TAG, "update: " + data);
    }

    public void ready(MessageData data) {
        Log.d(TAG, "ready: " + data);
    }

    public void respawn(MessageData data) {
        Log.d(TAG, "respawn: " + data);
    }

    public void videoPause() {
        Log.d(TAG, "pause");
    }

    public void videoResume() {
        Log.d(TAG, "resume");
    }
}

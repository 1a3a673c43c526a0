/*
 * Handles one account's signaling for peer-to-peer calls: offers and answers, ICE candidates, hold
 * pause and resume, remote hang-up and missed-call pushes. Messages-client handlers feed
 * incomingCall and receiveCallCandidate, which check the call id against the shared
 * TemporaryAudioQueriesStorage, the app-wide busy flag and the current engine before acting.
 * Candidates that arrive before the engine has the needed session description are queued under
 * their call UUID. Ending a call moves its UUID to the storage's cemetery list, so later signals
 * for it are dropped or rejected. The shared state is currentWerbrtEngine and currentCallItem,
 * both null when no call is active, plus the busy flag on the application.
 */
package im.sum.p2p.controllers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.RemoteByeListener;
import fm.android.conference.webrtc.SoundsPlayer;
import fm.android.conference.webrtc.SumOutBoxCallIndicator;
import fm.android.conference.webrtc.VideoCallActivity;
import fm.android.conference.webrtc.storage.QueryDataElement;
import fm.android.conference.webrtc.storage.QueryEntry;
import fm.android.conference.webrtc.storage.TemporaryAudioQueriesStorage;

import im.sum.connections.MessagesClient;
import im.sum.controllers.VibrationController;
import im.sum.controllers.calls.CallsController;
import im.sum.controllers.calls.VideoCallController;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.notifications.NotificationSettingsManager;
import im.sum.notifications.NotificationsController;
import im.sum.notifications.Payload;
import im.sum.notifications.PushType;
import im.sum.p2p.CallItem;
import im.sum.p2p.CallType;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.SipRTCEngine;
import im.sum.p2p.webrtcengine.UtilsEngine;
import im.sum.p2p.webrtcengine.WebRTCEngine;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.calls.CallIncomingActivity;
import im.sum.viewer.calls.VideoIncomingActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of at most one active call for its account; a second incoming offer while busy
 * is rejected and reported as a second-line missed call.
 */
public class P2PController implements AbstractP2PController {
    /**
     * Player for the looping hold tone; null whenever no tone is playing, which stopSound relies
     * on.
     */
    private MediaPlayer holdMp;
    private final Account account;
    /**
     * Describes the active call; set when a free device accepts an offer or starts an outgoing
     * call, and cleared by removeCall.
     */
    private CallItem currentCallItem;
    /**
     * Engine of the active call; its getCallid is what every incoming call id is compared against.
     * It stays null until setWebRTCEngine or initiateCall supplies one.
     */
    private WebRTCEngine currentWerbrtEngine;
    /**
     * Last offer accepted while the device was free, kept so the answering screen can read it
     * later through the getter.
     */
    String temporaryOfferAnswer;
    /**
     * Set by setHasCall and cleared by clearCallPayload; other accounts read it through hasCall to
     * decide the app-wide call payload flag.
     */
    private boolean isFutureCall;
    public static final String TAG = P2PController.class.toString();

    public void setWebRTCEngine(WebRTCEngine engine){
        currentWerbrtEngine = engine;
    }

    public WebRTCEngine getCurrentWerbrtEngine() {
        return currentWerbrtEngine;
    }

    public CallItem getCurrentCallItem() {
        return currentCallItem;
    }

    public void setCurrentCallItem(CallItem currentCallItem) {
        this.currentCallItem = currentCallItem;
    }

    public String getTemporaryOfferAnswer() {
        return temporaryOfferAnswer;
    }

    /**
     * The listener is registered with the account's messages client here, so the account's
     * connections must already exist when the controller is built.
     */
    public P2PController(Account account) {
        this.account = account;
        final MessageClientListener listner = new MessageClientListener();
        ((MessagesClient)this.account.getConnections().getMessagesClient()).register(listner);
    }

    /**
     * Loops the reserve ring until stopSound is called, and does nothing when audio notifications
     * are off. Each call releases the previous player and creates a new one in holdMp.
     */
    public void playSound() {Log.d("playSoundTest",  "NOTIFICATION_AUDIO: " + NotificationSettingsManager.getInstance().isAudioNotification());
        // Calling stopSound first keeps a single hold player alive; a second playSound would
        // otherwise leave the first looping with no reference.
        if (NotificationSettingsManager.getInstance().isAudioNotification()) {
            stopSound();
            holdMp = MediaPlayer.create(SUMApplication.app(), R.raw.ring_reserve);
            holdMp.setLooping(true);
            holdMp.start();
        }
    }

    public void stopSound() {
            // Stops the player if it is playing and releases it.
            if (holdMp!=null) {
                if (holdMp.isPlaying()) holdMp.stop();
                holdMp.release();
                holdMp = null;
            }
    }

    /**
     * Plays the hold tone when the remote side pauses. Any message that carries a callid plays it,
     * whether or not that id is the current call's. Legacy messages without an id need the current
     * opponent as sender and this login as receiver. Unparseable JSON is only logged.
     */
    @Override
    public void audioPause(MessageData msg) {
        try {
            JSONObject obj = new JSONObject(msg.getMessage());
            // A present callid takes priority; the sender and receiver check below runs only for
            // messages without one.
            if (obj.has("callid") ) {
                String callID = obj.getString("callid");
                if (callID!=null) {

                    Log.d(TAG, "Pausing call for callID: " + callID);
                    playSound();
                }
            }
            else  if (currentWerbrtEngine!=null && currentWerbrtEngine.getOpponent().equals(msg.getSender())
                    && account.getLogin().equals(msg.getReceiver())) {
                Log.d(TAG, "Pausing for old shity logic..");
                playSound();
            }
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Mirror of audioPause: stops the hold tone under the same callid or legacy sender and
     * receiver rules.
     */
    @Override
    public void audioResume(MessageData msg) {
        try {
            JSONObject obj = new JSONObject(msg.getMessage());
            if (obj.has("callid") ) {
                String callID = obj.getString("callid");
                if (callID!=null) {

                    Log.d(TAG, "Resume call for callID: " + callID);
                    stopSound();
                }
            }
            else  if (currentWerbrtEngine!=null && currentWerbrtEngine.getOpponent().equals(msg.getSender())
            && account.getLogin().equals(msg.getReceiver())) {
                Log.d(TAG, "Resuming for old shity logic..");
                stopSound();
            }
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Routes one ICE candidate either straight into the engine or into the queue in
     * TemporaryAudioQueriesStorage. The engine can accept a candidate only after the remote
     * description is set: the offer for an incoming call, the answer for an outgoing one. Until
     * then the candidate is stored by call UUID so it can be replayed later.
     */
    @Override
    public void receiveCallCandidate(String candidate, MessageData messageData) {

        String who = messageData.getSender();

        Log.d(TAG, "receiveCallCandidate: " + candidate + ", opp: " + who);
        Log.d(TAG, "Busy: " + SUMApplication.app().isBusy() + " caller: " + account.getCallsController().getCaller() + " callee: " + account.getCallsController().getCallee()  );

        /** CallID backwards compatibility **/
        JSONObject obj = JSONUtiles.unescapeJSON(candidate);

        // Stays null for candidates without a callid; StoreCandidate then drops them, because it
        // cannot key them.
        String incomingCallID = null;

        if (obj.has("callid") ) {
            Log.d(TAG, "Usual call: ");
            try {
                incomingCallID = String.valueOf(obj.getString("callid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Incoming candidate  callID: " + incomingCallID);

        }
        else {
            Log.d(TAG, "Old shity call, doing nothing");
        }
        // Candidates with a malformed id are dropped here; this also keeps UUID.fromString below
        // from throwing.
        if (incomingCallID != null && parseCallId(incomingCallID) == null) {
            Log.d(TAG, "Candidate with malformed callID " + incomingCallID + ", skipping");
            return;
        }
        // here we must check, if incomingCallID id is a deadUUID
        // this is ok for both old shity calls and regular calls
        Log.d(TAG, "Looking up the cemetery: " + incomingCallID);

        // A candidate from a call already in the cemetery (for example one that arrives late after
        // the remote hang-up) is discarded rather than queued for a call that will never resume.
        final List<UUID> uuidsCemetery = TemporaryAudioQueriesStorage.getInstance().getUuidsCemetery();
        if (incomingCallID != null && uuidsCemetery.contains(UUID.fromString(incomingCallID))) {
            Log.d(TAG, "Candidate is from the call " + incomingCallID + " which is dead, skipping");
            return;
        }

        // When the device is not busy, every candidate is queued, so it is ready if the matching
        // offer is accepted later.
        if (SUMApplication.app().isBusy()) {
            // A null call item is handled as an online call; the pushed branch below skips the
            // call id comparison.
            if (getCurrentCallItem() == null || !getCurrentCallItem().isPushed()) {
                Log.d(TAG, "candidates processing for online call");
                if (currentWerbrtEngine != null) {
                    Log.d(TAG, "currentWerbrtEngine != null");
                    Log.d(TAG, "cmp callid: " + incomingCallID + ", " + currentWerbrtEngine.getCallid() + " equ: " + String.valueOf(currentWerbrtEngine.getCallid()).equals(incomingCallID));
                    Log.d(TAG, "cmp users: " + account.getCallsController().getCaller() + ", " + who + " equ: " + account.getCallsController().getCaller().equals(who));
                    // String.valueOf keeps a null engine id comparable; a candidate for a
                    // different call id matches neither branch and is dropped without being
                    // stored.
                    if (String.valueOf(currentWerbrtEngine.getCallid()).equals(incomingCallID)) {
                        Log.d(TAG, "callid equals: ");
                        // Incoming calls wait for the remote offer and outgoing calls wait for the
                        // remote answer before candidates can be applied.
                        if (currentWerbrtEngine.getCallItem().isIncoming()) {
                            if (currentWerbrtEngine.isOfferDescriptionIsSet()) {
                                Log.d(TAG, "transferring candidate to library");
                                currentWerbrtEngine.receiveCandidate(candidate, who);
                            } else {
                                Log.d(TAG, "storing candidate by id");
                                StoreCandidate(candidate, messageData, incomingCallID);
                            }
                        } else {
                            if (currentWerbrtEngine.isAnswerDescriptionIsSet()) {
                                Log.d(TAG, "transferring candidate to library");
                                currentWerbrtEngine.receiveCandidate(candidate, who);
                            } else {
                                Log.d(TAG, "storing candidate by id");
                                StoreCandidate(candidate, messageData, incomingCallID);
                            }
                        }
                    }

                } else {
                    Log.d(TAG, "Webrtcengine : null value!");
                    // Busy but with no engine yet, as while the incoming screen is still starting,
                    // so the candidate is parked under its call id.
                    StoreCandidate(candidate, messageData, incomingCallID);
                }
            } else {
                Log.d(TAG, "candidates processing for pushed call");
                // For a pushed call only the offer description is checked, and there is no call id
                // comparison against the engine.
                if (currentWerbrtEngine != null) {
                    Log.d(TAG, "currentWerbrtEngine != null");
                    if (currentWerbrtEngine.isOfferDescriptionIsSet()) {
                        Log.d(TAG, "transferring candidate to library");
                        currentWerbrtEngine.receiveCandidate(candidate, who);
                    } else {
                        Log.d(TAG, "Storing candidate to maps...");
                        StoreCandidate(candidate, messageData, incomingCallID);
                    }
                } else {
                    Log.d(TAG, "Webrtcengine : null value!");
                    StoreCandidate(candidate, messageData, incomingCallID);
                }
            }
        } else {

            // Not busy: queue the candidate for a call that may still be accepted.
            StoreCandidate(candidate, messageData, incomingCallID);
        }
    }

    /**
     * Appends a candidate to the per-call queue in TemporaryAudioQueriesStorage, creating the
     * QueryEntry on the first candidate for that UUID. A null or malformed id stores nothing.
     * Candidates for one call keep their arrival order within its entry.
     */
    void StoreCandidate(String candidateDATA,
                        MessageData data,
                        String incomingCallID) {
        // Example: the first candidate for a given UUID finds no entry and creates one holding a
        // single element; the second finds that entry and is appended to it.
        final UUID callUUID = parseCallId(incomingCallID);
        if (callUUID==null) {
            Log.d(TAG, "candidate without appropriate call ID. Doing nothing");
        } else {
            Log.d(TAG, "regular logic(with call ID), storing routine");
            final HashMap<UUID, QueryEntry> incomingQueries = TemporaryAudioQueriesStorage.getInstance().getIncomingQueries();
            Log.d(TAG, "Hashmap size: " + incomingQueries.size());
            QueryEntry entry = incomingQueries.get(callUUID);
            if (entry == null) {
                Log.d(TAG, "entry for call id " + incomingCallID + " not found");
                final QueryDataElement queryDataElement = new QueryDataElement(data, candidateDATA);
                final QueryEntry newEntry = new QueryEntry();
                newEntry.addElement(queryDataElement);
                incomingQueries.put(callUUID, newEntry);
                Log.d(TAG, "entry created and put into map");
            } else{
                entry.addElement(new QueryDataElement(data, candidateDATA));
                Log.d(TAG, "entry found, candidate added");
            }
        }
    }

    /**
     * Returns null instead of throwing for a null or non-UUID id; for example "abc" makes
     * UUID.fromString throw IllegalArgumentException, which maps to null. Callers use null to mean
     * the id cannot be trusted.
     */
    private static UUID parseCallId(String callID) {
        if (callID == null) {
            return null;
        }
        try {
            return UUID.fromString(callID);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Sends an audiocallbye signal to the caller through the account's messages client, tagged
     * with the call id when one is given so the remote side can end that specific call.
     */
    private void rejectIncomingCall(String from, Account callAccount, String callID) {
        SendDataRequest request = null;
        try {
            if (callID!=null) {
                request = SendDataRequest.genericSignal_withCallID(from, "audiocallbye", callID);
            }
            else {
                request = SendDataRequest.genericSignal(from, "audiocallbye");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.execute(callAccount.getConnections().getMessagesClient());
    }

    /**
     * Looks the id up as a string key in the map returned by getOldShityQueries, not in the
     * UUID-keyed incoming queue.
     */
    public boolean checkCallIdIsInTheStorage(String callID) {
        if (TemporaryAudioQueriesStorage.getInstance().getOldShityQueries().containsKey(callID)) {
            return true;
        }
        return false;
    }

    /**
     * Entry point for audiocalloffer and audiocallanswer signals. Checks run in order: video
     * signals, an active video call, a missing or malformed id, a dead id, an active SIP call, and
     * finally the signal type. Each of the first five ends handling with a rejection or a break
     * notice, so only audio signals with a fresh UUID reach the switch.
     */
    @Override
    public void incomingCall(String offerAnswer, MessageData message) {
        // A signal without an SDP body is ignored entirely; nothing is sent back.
        if (offerAnswer == null) {
            return;
        }
        Log.d(TAG, "===== incoming call ====== ");
        Log.d(TAG, "isBusy: " + SUMApplication.app().isBusy());
        Log.d(TAG, "offerAnswer: " + offerAnswer);
        Log.d(TAG, "isAudioCall: " + message.isAudioCall());
        Log.d(TAG, "message data: " + message.getType());
        Log.d(TAG, "InCall: " + account.getCallsController().isInCall());
        Log.d(TAG, "InVideoCall: " + account.getCallsController().isInVideoCall());
        Log.d(TAG, "InAudioCall: " + account.getCallsController().isInAudioCall());

        Log.d(TAG, "sender: " + message.getSender() + ", receiver: " + message.getReceiver());
        Log.d(TAG, "current login: " + account.getLogin());

        // Video signals are not handled here; the sender is told the communication broke, using
        // the channel type read from the SDP.
        if (message.isVideoCall()) {
            WebRTCEngine.notifyCommunicationBreak(
                    account, message.getSender(), UtilsEngine.getChannelType(offerAnswer));
            return;
        }

        // Read before the checks below; the list is shared through TemporaryAudioQueriesStorage
        // and grows as calls end.
        final List<UUID> uuidsCemetery = TemporaryAudioQueriesStorage.getInstance().getUuidsCemetery();

        final JSONObject escapedJsonObject = JSONUtiles.unescapeJSON(offerAnswer);
        String incomingCallID = null;

        // first of all, if we are in videocall, reject from here

        if (SUMApplication.app().isBusy() && VideoCallController.getInstance().getIntermediateCallStates().isBusy()) {
            Log.d(TAG,"Looks like we are dealing with audio/sip while videocall is active");
            // While a video call is active the audio offer is refused without a call id and logged
            // as missed, and the second-line tone and toast tell the user.
            rejectIncomingCall(message.getSender(), account, null);
            VibrationController.getInstance().vibrate(200);
            account.getCallsController().addMissedCallItem(message);
            playIncomingMultiaccSound();
            postIncoming(message.getSender(), message.getReceiver());
            return;
        }

        // From here on incomingCallID is non-null and parses as a UUID, which the UUID.fromString
        // calls in the switch rely on.
        if (escapedJsonObject.has("callid") ) {
            /** OK now we are dealing with new call and we have callID **/
            Log.d(TAG, "Incoming offer is OK, ");
            try {
                incomingCallID = String.valueOf(escapedJsonObject.getString("callid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Incoming call ID: " + incomingCallID);
            UUID temporaryUUID = parseCallId(incomingCallID);
            if (temporaryUUID == null) {
                Log.d(TAG, "Malformed call ID, rejecting");
                rejectIncomingCall(message.getSender(), account, null);
                return;
            }
            Log.d(TAG, "Looking up the cemetery: ");
            // An offer reusing a dead call's UUID is answered with a bye carrying that same id, so
            // the remote side stops that call.
            if (uuidsCemetery.contains(temporaryUUID)) {
                Log.d(TAG, "-- UUID " + temporaryUUID + " is already utilized, rejecting --");
                SendDataRequest request = null;
                try {
                    request = SendDataRequest.genericSignal_withCallID(message.getSender(), "audiocallbye", temporaryUUID.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.execute(account.getConnections().getMessagesClient());
                return;
            }
            else {
                Log.d(TAG, "given UUID <" + incomingCallID + "> is not found on the cemetery, going further");
            }
        }
        else {
            // calls without a call ID are always rejected
            Log.d(TAG, "Dealing with old shity call");
            rejectIncomingCall(message.getSender(), account, null);
            return;
        }

        /** now we need to identify, if this call is handled or not **/

        final SipRTCEngine engine =
                account.getConnections().getSipClient().getSipRTCEngine();
        // During a SIP call the offer is refused and shown as missed on the second line, and
        // handling ends here.
        if (engine != null && engine.getPeerConnectionClient() != null) {
            Log.d(TAG, "Currently we are in a SIP Call, need to reject from here");
            rejectIncomingCall(message.getSender(), account, incomingCallID);
            VibrationController.getInstance().vibrate(200);
            account.getCallsController().addMissedCallItem(message);
            playIncomingMultiaccSound();
            postIncoming(message.getSender(), message.getReceiver());
            return;
        }

        // -- now we are finally to take care of some data --- //


        switch (message.getType()) {
            // Busy: the offer is accepted only for the pushed call already prepared for this exact
            // caller and callee pair with the same UUID. Free: a new call item is built and the
            // incoming screen is opened.
            case "audiocalloffer": // Incoming offer
                Log.d(TAG, "offer processing branch");
                String from = message.getSender();
                final CallsController controller = account.getCallsController();
                if (SUMApplication.app().isBusy()) {
                    Log.d(TAG,"Currently in call");
                    Log.d(TAG, "We have an ongoing call between " + account.getCallsController().getCallee() + " and " + account.getCallsController().getCaller());
                    Log.d(TAG, "Incoming call data is between " + message.getReceiver() + " and " + message.getSender() + ", isPushed: " + String.valueOf(currentCallItem != null && currentCallItem.isPushed()));

                    // Condition for the pushed-call case: the call was announced by push and the
                    // offer comes from the expected caller to the expected callee.
                    if (currentCallItem!=null && currentCallItem.isPushed() && controller.getCallee().equals(message.getReceiver()) && controller.getCaller().equals(message.getSender())) {
                        Log.d(TAG, "cond x1: (DEB1)");
                        if (currentWerbrtEngine!=null) {
                            Log.d(TAG, "taking offer/answer into processing");
                            Log.d(TAG, "cmp: " + incomingCallID + " vs " + currentWerbrtEngine.getCallid() + " equ " + incomingCallID.equals(currentWerbrtEngine.getCallid()));
                            // Only a matching UUID hands the SDP to the engine; an offer with
                            // another id in this branch is ignored.
                            if (UUID.fromString(incomingCallID).equals(currentWerbrtEngine.getCallid())) {
                                Log.d(TAG, "Boom, that's it. processing");

                                if (currentCallItem.isIncoming() && currentCallItem.isPushed()) {
                                    Log.d(TAG, "Incoming and pushed call, receivng");
                                    Log.d(TAG, "current Webrtc engine : " + currentWerbrtEngine);
                                    currentWerbrtEngine.receiveOfferAnswer(offerAnswer, message.getSender());
                                    controller.setInAudioCall(true);
                                }
                            }
                        }
                        else {
                            Log.d(TAG, "webrtcengine is still null, we have nothing to do with it");
                        }
                    }
                    else {
                        Log.d(TAG, "reject required: ");
                        Log.d(TAG, "not an old shity call");
                        // A rejection needs an engine with a different call id; when the engine is
                        // null and the pushed check failed, the offer is neither accepted nor
                        // rejected.
                        if (currentWerbrtEngine!=null && !UUID.fromString(incomingCallID).equals(currentWerbrtEngine.getCallid())) {
                            Log.d(TAG, "not suitable for my call by ID " + incomingCallID + ", rejecting");
                            rejectIncomingCall(message.getSender(), account, incomingCallID);
                            VibrationController.getInstance().vibrate(200);
                            account.getCallsController().addMissedCallItem(message);
                            playIncomingMultiaccSound();
                            postIncoming(message.getSender(), message.getReceiver());
                        }

                    }
                } else {
                    Log.d(TAG, "Currently is free");
                    // The offer is kept for the answering screen, which reads it through
                    // getTemporaryOfferAnswer.
                    temporaryOfferAnswer = offerAnswer;

                    // the call item is created at this stage
                    CallItem callItem = new CallItem(true, from);
                    callItem.setPushed(false);
                    if (message.isAudioCall()) {
                        callItem.setType(CallType.AUDIO);
                        callItem.setChannelType(ChannelType.AUDIO_CALL);
                    }
                    if (message.isVideoCall()) {
                        callItem.setType(CallType.VIDEO);
                        callItem.setChannelType(ChannelType.VIDEO_CALL);
                    }

                    callItem.setContact(account.getContact(from));
                    callItem.setFast(false);

                    if (incomingCallID!=null) {
                        callItem.setCallId(incomingCallID);
                    }

                    Log.d(TAG, "callItem by incoming=[" + callItem + "]");
                    currentCallItem = callItem;
                    // The busy flag is raised before the activity starts, so a second offer
                    // arriving meanwhile takes the busy branch and is rejected.
                    SUMApplication.app().setBusy(true);

                    controller.setInAudioCall(true);
                    // The return only skips the break; both paths leave the method.
                    if (startActivity(offerAnswer, message, from, callItem, incomingCallID)) return;
                }
                break;
            // An answer is used only for an outgoing call whose engine has the same UUID; any
            // other answer is ignored.
            case "audiocallanswer":
                Log.d(TAG, "ANSWER PROCESSING BRANCH");
                if (currentCallItem != null && !currentCallItem.isIncoming()) {
                    Log.d(TAG, "good, it is outgoing");
                    final CallsController callsController = account.getCallsController();
                    Log.d(TAG, "receiver : " + message.getReceiver());
                    Log.d(TAG, "sender   : " + message.getSender());
                    Log.d(TAG, "Caller: " + callsController.getCaller());
                    Log.d(TAG, "Callee: " + callsController.getCallee());

                    Log.d(TAG, "Checking UUID");

                    // With no engine yet, the answer is dropped; it is not queued like candidates
                    // are.
                    if (currentWerbrtEngine!= null) {
                        UUID incomingCallUUID = UUID.fromString(incomingCallID);
                        if (incomingCallUUID.equals(currentWerbrtEngine.getCallid())) {
                            Log.d(TAG, "transfering answer to the engine");
                            currentWerbrtEngine.receiveOfferAnswer(offerAnswer, message.getSender());
                        }
                    }
                }
                break;
        }
    }

    /**
     * Builds the incoming-call payload and intent, and launches the screen only when no GSM call
     * or other communication is active; otherwise a missed GSM call notification is shown. Returns
     * true only for pushed call items, so the unpushed item built by incomingCall always returns
     * false.
     */
    private boolean startActivity(String offerAnswer, MessageData message, String from, CallItem callItem, String incomingUUID) {
        final SumOutBoxCallIndicator indicator = new SumOutBoxCallIndicator();
        final Payload.Builder payloadBuilder = new Payload.Builder().notPushed()
                .setReciever(message.getReceiver())
                .setSender(message.getSender())
                .setRoomid(message.getRoomID())
                .setEncrypted(message.isEncrypted());

        payloadBuilder.setCallId(incomingUUID);

        // Pushed items take their media kind from the item's channel type, while unpushed ones
        // read it from the SDP below.
        if (callItem.isPushed()) {
            final Intent inIntent;
            if (callItem.getChannelType() == ChannelType.VIDEO_CALL) {
                payloadBuilder.setType(PushType.VIDEOCALL);
                message.setPushType(PushType.VIDEOCALL);
                inIntent = VideoCallActivity.getInIntent(from, message.getReceiver());
            } else {
                message.setPushType(PushType.AUDIOCALL);
                payloadBuilder.setType(PushType.AUDIOCALL);
                inIntent = AudioCallActivity.getInPushedAcceptedIntent(payloadBuilder.build(), getClass(), false);
            }
            // The screen is not started on top of an ongoing phone call; the user gets a
            // missed-call notification instead.
            if (!indicator.isGsmCallActive() && !indicator.isInCommunication()) {
                SUMApplication.app().startActivity(inIntent);
            } else {
                NotificationsController.getInstance().applyMissedGsmCall(message, account);
            }
            return true;
        }
        final Intent inIntent;
        ChannelType channelType;
        // The SDP decides the channel type, which overrides the one set earlier from the message
        // flags.
        if (UtilsEngine.isOfferAnswerVideo(offerAnswer)) {
            channelType = ChannelType.VIDEO_CALL;
            payloadBuilder.setType(PushType.VIDEOCALL);
            message.setPushType(PushType.VIDEOCALL);
            inIntent = VideoIncomingActivity.getInVideoIntent(payloadBuilder.build());
        } else {
            // Group data gets the group audio push type on both the payload and the message so the
            // screen and notifications agree.
            payloadBuilder.setType(message.isGroupData() ? PushType.GROUPAUDIOCALL : PushType.AUDIOCALL);
            message.setPushType(message.isGroupData() ? PushType.GROUPAUDIOCALL : PushType.AUDIOCALL);
            channelType = ChannelType.AUDIO_CALL;
            inIntent = AudioCallActivity.getInIntent(message, from, payloadBuilder.build(), getClass());
        }
        callItem.setChannelType(channelType);

        // Same GSM and communication check as for pushed items.
        if (!indicator.isGsmCallActive() && !indicator.isInCommunication()) {
            SUMApplication.app().startActivity(inIntent);
        } else {
            NotificationsController.getInstance().applyMissedGsmCall(message, account);
        }
        return false;
    }

    /**
     * Posts the toast to the main looper because this can run on the messaging thread, where UI
     * calls are not allowed.
     */
    private void postIncoming(String from, String to) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(()-> {
            SToast.show(SUMApplication.app().getApplicationContext().getString(R.string.l_multiacc_incoming) + " : " + from + " <-> " + to);
        });

    }

    /**
     * Ends the local side of the call: it clears busy and call flags, tears down the engine or the
     * incoming screen, notifies listeners, then moves the call UUID into the cemetery. The
     * engine's call id is read before the engine reference is cleared, so the cemetery step must
     * stay ahead of the last line.
     */
    public void removeCall(String to) {
        // A null login throws NullPointerException here, before any state changes.
        Log.d(TAG, "removeCall: " + Preconditions.checkNotNull(to));
        SUMApplication.app().setBusy(false);

        stopSound();
        account.getCallsController().setInAudioCall(false);
        account.getCallsController().setInVideoCall(false);
        currentCallItem = null;
        // With no engine, only the incoming-call screen may be open, so a broadcast with
        // CallIncomingActivity's class string as the action asks it to close.
        if (currentWerbrtEngine != null) {
            currentWerbrtEngine.remoteDisconnect();
        }
        else {
            final Intent intent = new Intent(CallIncomingActivity.class.toString());
            SUMApplication.app().sendBroadcast(intent);
        }
        eventBus.post(new EndEvent(to));
        SUMApplication.app().sendBroadcast(RemoteByeListener.getIntent(to));
        stopSound();
        SUMApplication.app().setBusy(false);

        // Removes queued candidates for this call and marks its UUID dead, so late candidates or a
        // replayed offer are refused.
        if (currentWerbrtEngine!=null) {
            processCandidatesAndCemetery(currentWerbrtEngine.getCallid());
        }
        else {
            Log.d(TAG, "null engine");
        }

        // Cleared last, after the engine's call id has been used above.
        currentWerbrtEngine = null;
    }

    /**
     * Deletes the queued candidates for the UUID and adds it to the cemetery once; a null UUID
     * changes nothing. Both remoteCallDisconnect and removeCall call it, and the method is
     * synchronized on this controller.
     */
    public synchronized void processCandidatesAndCemetery(UUID uuid) {
        Log.d(TAG, "=== processCandidatesAndCemetery ===");
        if (uuid!=null) {
            Log.d(TAG, "removing current call data from hashmap for: " + uuid);
            HashMap<UUID, QueryEntry> map = TemporaryAudioQueriesStorage.getInstance().getIncomingQueries();
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the key set.
            Iterator<UUID> it = map.keySet().iterator();
            Log.d(TAG, "before remove, hashmap size: " + map.size());
            while (it.hasNext()) {
                UUID deletingUUID = it.next();
                Log.d(TAG,"UUID:" + deletingUUID.toString());
                if (deletingUUID.equals(uuid)) {
                    Log.d(TAG, "removing entry for " + deletingUUID);
                    it.remove();
                }
            }
            Log.d(TAG, "after remove, hashmap size: " + map.size());
            // The contains check keeps each dead UUID in the list only once.
            List<UUID> uuidsCemetery = TemporaryAudioQueriesStorage.getInstance().getUuidsCemetery();
            if (!uuidsCemetery.contains(uuid)) {
                uuidsCemetery.add(uuid);
            }
        }
        else {
            Log.d(TAG, "Null CallID, nothing to process");
        }
    }

    /**
     * Starts an outgoing audio call: it raises the busy flag, adopts the engine and builds a fresh
     * outgoing call item for the engine's opponent. engine.link() runs last, after the state that
     * incoming answers and candidates are checked against has been set. A null engine changes
     * nothing.
     */
    public synchronized void initiateCall(final  WebRTCEngine engine) {
        Log.d(TAG, "initiateCall: " + engine);
        if (engine != null) {
            SUMApplication.app().setBusy(true);
            String to = engine.getOpponent();
            // Set before link so an answer or candidate arriving right after linking can be
            // matched against this engine's call id.
            currentWerbrtEngine = engine;
            CallItem callItem = currentCallItem;

            String result = callItem == null ? null : callItem.toString();
            Log.d(TAG, "callItem=[" + result + "]");


            // Any previous item is only logged and then replaced.
            callItem = new CallItem(false, to);
            callItem.setPushed(true);

            callItem.setChannelType(ChannelType.AUDIO_CALL);



            callItem.setContact(account.getContact(to));
            callItem.setFast(false);
            callItem.setSip(false);
            callItem.setOpponent(to);
            // The final state of the item is unpushed and outgoing, which makes audiocallanswer
            // accept answers and makes receiveCallCandidate wait for the answer description.
            callItem.setPushed(false);
            callItem.setIncoming(false);
            account.getCallsController().setInAudioCall(true);

            Log.d(TAG, "callItem by incoming=[" + callItem + "]");

            currentCallItem = callItem;
            // Runs after currentCallItem is assigned, so the engine sees the finished call state.
            engine.link();
        }
        else {
            Log.d(TAG, "null engine");
        }
    }

    /**
     * Handles a remote bye. With a callid the call is only marked dead here; the UI teardown
     * happens in remoteShutdownUi, which matches that id against the engine. Legacy byes without
     * an id disconnect the engine when the sender is the opponent, and because callID stays null
     * they never match in remoteShutdownUi.
     */
    @Override
    public void remoteCallDisconnect(MessageData msg) {
        Log.d(TAG, "remoteCallDisconnect: " + msg.toString());
        String callID = null;
        try {
            JSONObject obj = new JSONObject(msg.getMessage());
            // A malformed id parses to null, so processCandidatesAndCemetery does nothing and
            // remoteShutdownUi will not match it either.
            if (obj.has("callid") ) {
                    callID = obj.getString("callid");
                    if (callID!=null) {

                        Log.d(TAG, "Disconnecting call for callID: " + callID);
                        processCandidatesAndCemetery(parseCallId(callID));
                    }
            }
            else if (currentWerbrtEngine!=null && currentWerbrtEngine.getOpponent().equals(msg.getSender())
                && account.getLogin().equals(msg.getReceiver())){
                Log.d(TAG, "disconnecting..");

                // Legacy path: the engine is disconnected here, since the UI step below cannot
                // match a null id.
                currentWerbrtEngine.remoteDisconnect();
            }
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }

        Log.d(TAG, "App.busy: " + SUMApplication.app().isBusy());

        // Runs for every bye, with or without an id and even after a JSON error.
        remoteShutdownUi(msg.getSender(), callID);
    }

    /**
     * Does nothing when the app is not busy, so a bye for an already ended call leaves the current
     * state alone.
     */
    public void remoteShutdownUi(String sender, String remoteID) {
        // Tears down the call UI and clears the busy flag only when the remote id matches the
        // engine's call id; a null or malformed id never matches. With no engine (a call shown
        // only as missed), the busy flag is cleared when the id is the current call item's.
        if (SUMApplication.app().isBusy()) {
            Log.d(TAG, "App: isBusy");
            if (currentWerbrtEngine!=null) {
                UUID ourID = currentWerbrtEngine.getCallid();
                UUID remoteUUID = parseCallId(remoteID);
                Log.d(TAG, "comparison: " + ourID + " vs " + remoteID + " = " + (remoteUUID != null && remoteUUID.equals(ourID)));
                if (remoteUUID != null && remoteUUID.equals(ourID)) {
                    Log.d(TAG, "shutting down GUI and states");
                    currentWerbrtEngine.remoteDisconnect();
                    final Intent intent = new Intent(CallIncomingActivity.class.toString());
                    SUMApplication.app().sendBroadcast(intent);
                    eventBus.post(new EndEvent(sender));
                    SUMApplication.app().sendBroadcast(RemoteByeListener.getIntent(sender));
                    stopSound();
                    account.getCallsController().setInAudioCall(false);
                    account.getCallsController().setInVideoCall(false);
                    SUMApplication.app().setBusy(false);
                }
            } else if (currentCallItem != null && remoteID != null && remoteID.equals(currentCallItem.getCallId())) {
                SUMApplication.app().setBusy(false);
            }

        }
    }

    /**
     * Forwards a respawn signal to the current engine; with no engine the signal is only logged.
     */
    @Override
    public void respawn(MessageData data, ChannelType channelType) {
        Log.d(TAG, "respawnSignal: " + data + " " + channelType);
        WebRTCEngine engine = currentWerbrtEngine;
        if (engine != null) {
            Log.d(TAG, "respawnSignal: " + engine);
            engine.respawnSignal();
        }
    }

    /**
     * Logs the update signal only; no call state changes.
     */
    @Override
    public void update(MessageData data, ChannelType channelType) {
        Log.d(TAG, "updatesignal: " + data + " " + channelType);
    }

    /**
     * Decides whether a missed-call push becomes a notification. During a call, a push from
     * someone other than the callee is shown as missed, and one from the callee broadcasts the
     * missed action instead. When idle, only pushes whose callid is in the cemetery are shown.
     */
    @Override
    public void missedCall(MessageData data) {
        Log.d(TAG, "missed call: " + data);
        Log.d("MissedAlgorithm", " p2p controller missedCall");
        Payload payload = data.getPayload();

        if (account != null) {
            if (account.getCallsController().isInCall()) {
                // Example: while calling a callee, a push whose sender is someone else produces a
                // missed notification and the method returns.
                if(!payload.getSender().equals(account.getCallsController().getCallee())) {
                    Log.d("MissedAlgorithm", "P2PController line 941");
                    NotificationsController.getInstance().showMissedCall(data, account);
                    return;
                }
                Log.d("MissedAlgorithm", "P2PController line 945");
                // The action string begins with a space, and receivers must register that exact
                // text.
                SUMApplication.app().sendBroadcast(new Intent(" im.sum.notifications.gcmhandlers.CallGCMHandler.ACTION_MISSED"));
                        Log.d("MissedFinishReceiver", " CallGCM Handler controller missedCall");

            }
            else {
                // Stays null if the message has no callid or is not JSON; a null remoteID matches
                // no cemetery entry, so nothing is shown.
                String remoteID = null;
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(data.getMessage());
                    remoteID = jsonObj.getString("callid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                boolean pushForEndedCall = false;

                // Compares by string, so an id with different letter case from UUID.toString would
                // not match.
                for (int i = 0; i< TemporaryAudioQueriesStorage.getInstance().getUuidsCemetery().size(); i++) {
                    if (TemporaryAudioQueriesStorage.getInstance().getUuidsCemetery().get(i).toString().equals(remoteID)) {
                        pushForEndedCall = true;
                    }
                }

                if (pushForEndedCall) {
                    Log.d("MissedAlgorithm", "P2PController line 949, signal: " + data.getMessage());
                    NotificationsController.getInstance().showMissedCall(data, account);
                }
            }
        }
    }


    /**
     * Delegates to updateCallState, which only logs.
     */
    public void checkMissed(String remoteid, ChannelType channelType) {
        updateCallState(remoteid, channelType);
    }

    /**
     * Logs only; no state changes.
     */
    public void updateCallState(String remoteid, ChannelType chnnelType) {
        Log.d(TAG, "updateCallState " + remoteid + " " + chnnelType);
    }

    /**
     * Reports this account's own pending-call flag, which clearCallPayload checks across all
     * accounts.
     */
    public boolean hasCall() {
        return isFutureCall;
    }

    /**
     * Always returns true; it also sets the app-wide call payload flag.
     */
    public boolean setHasCall() {
        Log.d("PinConfiguration", "P2PController hasCall received:[" + true + "]");
        SUMApplication.app().setCallPayload(true);
        isFutureCall = true;
        return true;
    }

    /**
     * Clears this account's flag, then keeps the app-wide flag true while any account still
     * reports a pending call. This account is among those checked but now reads false.
     */
    public void clearCallPayload() {
       isFutureCall = false;
        List<Account> accounts = SUMApplication.app().getAccountManager().getAllAccounts();
        // Example: with two accounts where only the other one still has a call, the loop finds it,
        // sets the payload flag to true and returns.
        for (Account otherAccount: accounts) {
            if (otherAccount.getP2PController().hasCall()) {
                SUMApplication.app().setCallPayload(true);
                return;
            }
        }
        SUMApplication.app().setCallPayload(false);

    }

    /**
     * Signals a second incoming call: while busy a one-shot second-line ringtone plays in
     * in-communication mode with the speaker off; when not busy, SoundsPlayer plays its
     * second-line sound and vibrates.
     */
    public void playIncomingMultiaccSound() {
        if (SUMApplication.app().isBusy()) {

            // This player is released right away; the player created below is a separate one with
            // no reference kept after the method returns.
            MediaPlayer player = new MediaPlayer();
            if (player.isPlaying() || player.isLooping()) {
                player.stop();
            }
            player.release();

            // In-communication mode with the speaker off routes the tone like call audio instead
            // of through the loudspeaker.
            AudioManager  audioManager = (AudioManager)  SUMApplication.app().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            player = MediaPlayer.create(SUMApplication.app(), R.raw.ringtone_secondline);
            player.setLooping(false);
            player.setVolume(25,25);
            player.start();
        }
        else {
            // SoundsPlayer.getInstance may return null, in which case no sound plays.
            SoundsPlayer soundsPlayer = SoundsPlayer.getInstance();
            if (soundsPlayer != null) {
                soundsPlayer.playSecondLineCall();
                soundsPlayer.vibrationSignal();
            }
        }
    }


    /**
     * Follows the messages client's connection state through event bus events; it changes no call
     * state.
     */
    public class MessageClientListener extends ClientEventListner {

        private boolean isConnected;
        private EventBus eventBus;

        /**
         * A login response marks the connection as up.
         */
        @Subscribe
        public void onConnect(final ALTLoginResponse event) {
            isConnected = true;
            Log.d(TAG, "MessageClientListner ");
        }

        /**
         * Logs a disconnect only once per connection; repeated close events while already
         * disconnected are ignored.
         */
        @Subscribe
        public void onDisconnect(final WebSocketClient.CloseCode reason) {

            if (isConnected) {
                isConnected = false;
                Log.d(TAG, "p2pcontroller event subsciber:  " + reason);
            }
        }


        @Override
        public void register(final EventBus eventBus) {
            this.eventBus = eventBus;
            eventBus.register(this);
        }
    }

}

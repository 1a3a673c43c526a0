/*
 * Routes incoming call-signalling messages by their type string to a handler for video or audio
 * calls. A fixed map, built once when the object is created, pairs each type with a small lambda.
 * callDataHandle looks up the message's type, runs the matching lambda and reports whether one was
 * found. Video types go to the VideoCallController singleton and audio types to the
 * WebRtcCallsController singleton, while a few audio types map to lambdas that do nothing or only
 * log. Each lambda fetches its controller with getInstance() when the signal arrives, not when the
 * map is built.
 */
package im.sum.controllers;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import im.sum.controllers.calls.VideoCallController;
import im.sum.controllers.calls.WebRtcCallsController;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.store.Account;
import im.sum.utils.Log;

import java.util.Map;

@SuppressWarnings({"CanBeFinal", "MismatchedQueryAndUpdateOfCollection"})
class SignalMessageHandlers {

    private static final String TAG = "SignalMessageHandlers";

    // One callback per signal type; it receives the whole message, and each handler decides which
    // fields, if any, it reads.
    interface SignalingEvent {
        void onSignal(MessageData data);
    }

    // Keys must match MessageData.getType() exactly, case included. ImmutableMap.Builder.build()
    // throws IllegalArgumentException on a repeated key, so each new type string must be unique.
    // The two "inform" entries are separate lambda instances with the same behaviour.
    private Map<String, SignalingEvent> SIGNALING_MAP = new ImmutableMap.Builder<String, SignalingEvent>()
            //Video calls
            .put("videocallanswer", videoAnswer())
            .put("videocalloffer", videoOffer())
            .put("videocallcandidate", videoCallCandidate())
            .put("videocallbye", videoCallBye())
            .put("videocallmissed", missedVideoCall())
            .put("videocallupdate", videoUpdate())
            .put("videocallresume", videoResume())
            .put("videocallpause", videoPause())
            .put("videocallready", videoReady())
            .put("videocallrespawn", videoRespawn())
            //Audio calls
            .put("audiocallanswer", audioAnswer())
            .put("audiocalloffer", audioOffer())
            .put("audiocallcandidate", audioCandidate())
            .put("audiocallbye", audioCallBye())
            .put("audiocallupdate", audioUpdate())
            .put("audiocallready", audioReady())
            .put("audiocallrespawn", audioRespawn())
            .put("audiocallmissed", missedCall())
            .put("audiocallstart", inform())
            .put("audiocallend", inform())
            .put("audiocallpause", audioPause())
            .put("audiocallresume", audioResume())
            .build();

    // The account argument is not used; the map is already filled by the field initializer before
    // this body runs.
    SignalMessageHandlers(Account account) {

    }

    private SignalingEvent videoAnswer() {
        return data -> VideoCallController.getInstance().onVideoCallAnswer(data);
    }

    private SignalingEvent audioAnswer() {
        // Audio handlers call the same-named methods on WebRtcCallsController that the video
        // handlers call on VideoCallController.
        return data -> WebRtcCallsController.getInstance().onVideoCallAnswer(data);
    }

    private SignalingEvent videoOffer() {
        return data -> VideoCallController.getInstance().incomingCall(data);
    }

    private SignalingEvent audioOffer() {
        return data -> WebRtcCallsController.getInstance().incomingCall(data);
    }

    private SignalingEvent videoCallCandidate() {
        return data -> VideoCallController.getInstance().receiveVideoCallCandidate(data);
    }

    private SignalingEvent audioCandidate() {
        return data -> WebRtcCallsController.getInstance().receiveVideoCallCandidate(data);
    }

    private SignalingEvent videoCallBye() {
        return data -> VideoCallController.getInstance().remoteCallDisconnect(data);
    }

    private SignalingEvent audioCallBye() {
        return data -> WebRtcCallsController.getInstance().remoteCallDisconnect(data);
    }

    private SignalingEvent missedVideoCall() {
        return data -> VideoCallController.getInstance().missedCallPush(data);
    }

    private SignalingEvent missedCall() {
        // A missed audio call is consumed with no effect, yet callDataHandle still returns true
        // for it.
        return data -> {};
    }

    private SignalingEvent videoUpdate() {
        return data -> VideoCallController.getInstance().update(data);
    }

    private SignalingEvent audioUpdate() {
        // Audio updates are also swallowed and still counted as handled.
        return data -> {};
    }

    private SignalingEvent videoResume() {
        // Pause and resume take no payload, so the message data is dropped here and in the
        // matching audio and pause handlers.
        return data -> VideoCallController.getInstance().videoResume();
    }

    private SignalingEvent audioResume() {
        return data -> WebRtcCallsController.getInstance().videoResume();
    }

    private SignalingEvent videoPause() {
        return data -> VideoCallController.getInstance().videoPause();
    }

    private SignalingEvent audioPause() {
        return data -> WebRtcCallsController.getInstance().videoPause();
    }

    private SignalingEvent videoReady() {
        return data -> VideoCallController.getInstance().ready(data);
    }

    private SignalingEvent audioReady() {
        return data -> WebRtcCallsController.getInstance().ready(data);
    }

    private SignalingEvent videoRespawn() {
        return data -> VideoCallController.getInstance().respawn(data);
    }

    private SignalingEvent audioRespawn() {
        return data -> WebRtcCallsController.getInstance().respawn(data);
    }

    @SuppressWarnings("SameReturnValue")
    private SignalingEvent inform() {
        // Shared by "audiocallstart" and "audiocallend"; it only writes the message to the debug
        // log.
        return data -> Log.d(TAG, "inform (ignoring signal): " + data);
    }

    // Returns true when the type has an entry and false otherwise, so callers can hand unmatched
    // messages on. For example, "videocallbye" runs remoteCallDisconnect and returns true, while
    // "VideoCallBye" returns false. A null type also returns false, because ImmutableMap.get(null)
    // returns null. Exceptions thrown by a handler propagate to the caller.
    boolean callDataHandle(MessageData data) {
        String type = data.getType();
        Optional<SignalingEvent> event = Optional.fromNullable(SIGNALING_MAP.get(type));
        if (event.isPresent()) {
            event.get().onSignal(data);
            return true;
        }
        return false;
    }

}

/*
 * A singleton router. Each one-to-one audio call signal is resolved to the P2P controller of its
 * receiver's account, falling back to the current account, and then forwarded. Hold and resume act
 * on the controllers of every account.
 */
package im.sum.controllers.calls;

import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.p2p.controllers.P2PController;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

/**
 * Hands one-to-one audio call signals to the P2P controller of the account they are addressed
 * to (the current account when the receiver is not one of this device's accounts).
 */
public class WebRtcCallsController {

    private static final String TAG = "WebRtcCallsController";
    private static final WebRtcCallsController instance = new WebRtcCallsController();

    public static WebRtcCallsController getInstance() {
        return instance;
    }

    private P2PController controller(MessageData data) {
        Account account = SUMApplication.app().getAccountManager().getAccount(data.getReceiver());
        if (account == null) account = SUMApplication.app().getCurrentAccount();
        return account.getP2PController();
    }

    public void onVideoCallAnswer(MessageData data) {
        // An answer goes through the same entry point as an offer. The P2P controller gets both
        // the message text and the whole data.
        controller(data).incomingCall(data.getMessage(), data);
    }

    public void incomingCall(MessageData data) {
        controller(data).incomingCall(data.getMessage(), data);
    }

    public void receiveVideoCallCandidate(MessageData data) {
        controller(data).receiveCallCandidate(data.getMessage(), data);
    }

    public void remoteCallDisconnect(MessageData data) {
        controller(data).remoteCallDisconnect(data);
    }

    public void ready(MessageData data) {
        Log.d(TAG, "ready: " + data);
    }

    public void respawn(MessageData data) {
        // Respawn is always handled as an audio call channel, whatever the message says.
        controller(data).respawn(data, ChannelType.AUDIO_CALL);
    }

    /** The opponent put the call on hold: the hold tone plays for the account in the call. */
    public void videoPause() {
        // Every account is checked, so if several controllers hold an engine, more than one tone
        // can play.
        for (Account account : SUMApplication.app().getAccountManager().getAllAccounts()) {
            if (account.getP2PController().getCurrentWerbrtEngine() != null) account.getP2PController().playSound();
        }
    }

    public void videoResume() {
        for (Account account : SUMApplication.app().getAccountManager().getAllAccounts()) {
            // stopSound is called on every account with no engine check, including accounts that
            // never played the tone.
            account.getP2PController().stopSound();
        }
    }
}

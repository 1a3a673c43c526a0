/*
 * Socket to the SIP gateway at path 8080/Sip. After each connect it runs an ALT login with the
 * account's session and the stored node key, asking for the key on this socket if needed. Only on
 * success does it mark itself logged in and flush queued requests. Incoming text goes to
 * RequestsExecutor first; anything left over is read as a SipResponse and passed to the bound call
 * engine. With no engine bound, an offer is kept and the incoming call screen opens; when that
 * screen binds its engine, initialize answers the kept offer, or starts an outgoing call if there
 * is none.
 */
package im.sum.connections;

import com.codebutler.android_websockets.WebSocketClient;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.Utils;
import im.sum.connections.control.ALTLoginChain;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.sip.SipResponse;
import im.sum.notifications.Payload;
import im.sum.notifications.PushType;
import im.sum.p2p.webrtcengine.SipRTCEngine;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

/**
 * Connection to the SIP gateway (calls to phone numbers). It logs in with the account's session
 * (ALT login) on each connect.
 */
public class SipClient extends BaseClient {

    public static final String TAG = SipClient.class.getSimpleName();
    protected String serverPort = "8080/Sip";

    public SipClient(Account account) {
        this.account = account;
        webSocketConnection = new WebSocketClient("SipClient", new SipClientListener(), extraHeaders, this);
        webSocketConnection.setSoTimeout(7000);
    }

    private volatile SipRTCEngine sipRTCEngine;
    private volatile String currentCallOpponent;
    /** The offer of an incoming call, kept until the call is accepted. */
    private volatile SipResponse incomingOffer;

    /** The engine of the SIP call now going on; the server's call messages go to it. */
    public void bind(SipRTCEngine engine) {
        sipRTCEngine = engine;
    }

    /**
     * Drops the kept offer as well, so a later initialize with a new engine starts an outgoing
     * call instead of answering an old offer.
     */
    public void unbind() {
        sipRTCEngine = null;
        incomingOffer = null;
    }

    public SipRTCEngine getSipRTCEngine() {
        return sipRTCEngine;
    }

    /**
     * Starts the bound engine's call: an accepted incoming call answers its kept offer, an
     * outgoing one sends its offer once gathered.
     */
    public void initialize() {
        // The volatile fields are read once into locals, because unbind or handleResponse on
        // another thread may clear them meanwhile.
        SipRTCEngine engine = sipRTCEngine;
        if (engine == null) return;
        SipResponse offer = incomingOffer;
        // Cleared before use, so the offer is answered at most once even if initialize runs again.
        incomingOffer = null;
        if (offer != null) {
            engine.handleSipResponse(offer);
        } else {
            engine.link();
        }
    }

    /** An offer with no call going on: the incoming call screen opens for it. */
    private void incomingCall(SipResponse offer) {
        // Kept before the screen starts, so initialize finds it when the screen binds its engine.
        incomingOffer = offer;
        Payload payload = new Payload.Builder()
                .notPushed()
                .setSender(offer.getCaller())
                .setReciever(account.getLogin())
                .setType(PushType.AUDIOCALL)
                .build();
        SUMApplication.app().startActivity(AudioCallActivity.getSipInIntent(payload, SipClient.class, offer.getCaller()));
    }

    public void setCurrentCallOpponent(String opponent) {
        currentCallOpponent = opponent;
    }

    @Override
    public void connect() {
        // Like BalanceClient, it takes the account's current node on every connect.
        setServerAddress(account.getCurrentNode());
        super.connect();
    }

    @Override
    public void setServerAddress(String address) {
        this.serverAddress = address;
        uri = Utils.toWssURI(address, serverPort);
    }

    class SipClientListener extends AbstractListener implements ALTLoginChain.ALtLoginListener {

        @Override
        protected void handleResponse(String response) {
            // Only text that RequestsExecutor reports as not handled is read as a SIP message.
            if (!RequestsExecutor.getInstance().handleResponse(response)) {
                SipRTCEngine engine = sipRTCEngine;
                SipResponse sip = SipResponse.valueOf(response);
                if (engine != null) {
                    engine.handleSipResponse(sip);
                    // an answer means the number picked up
                    if (sip.hasData() && !sip.hasOffer()) engine.remoteAnswered(response);
                } else if (sip.hasOffer()) {
                    incomingCall(sip);
                } else {
                    // e.g. a Bye before the call screen took the call
                    incomingOffer = null;
                    Log.d(TAG, "not handled: " + response);
                }
            }
        }

        @Override
        public void onConnect() {
            super.onConnect();
            // When account.isEmpty() is true, no ALT login runs, so the client stays not logged in
            // and requests keep queuing.
            if (!account.isEmpty()) {
                ALTLoginChain.newALTLoginChain()
                        .account(account)
                        .client(SipClient.this)
                        .nodeUrl(account.getCurrentNode())
                        .clientName("SipClient")
                        .mode(ALTLoginChain.Mode.EXIST_SESSION_KEY)
                        .listener(this)
                        .needKeyThrowClient()
                        .build()
                        .execute();
            }
        }

        @Override
        public void onFail(ALTLoginChain.Reason reason) {
            // On failure the client stays not logged in and nothing here retries, so queued
            // requests wait for the next connect.
            Log.d(TAG, "ALT login failed: " + reason);
        }

        @Override
        public void onSuccess(ALTLoginResponse response) {
            // The flag is set before the flush, so messages that sendMessageQueue passes back to
            // sendMessage go out instead of being queued again.
            isConnectedSUM = true;
            sendMessageQueue();
        }
    }
}

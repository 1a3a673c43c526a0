/*
 * Shared singleton that fans out WebRTC peer-connection state callbacks to every account the
 * account manager lists. Signalling changes go only to each account's current WebRTC engine, while
 * ICE-gathering changes go to both that engine and the SIP client's RTC engine. An account whose
 * engine is null is skipped; with no accounts only the state log line is written.
 */
package im.sum.webrtc;

import android.util.Log;

import im.sum.p2p.webrtcengine.SipRTCEngine;
import im.sum.p2p.webrtcengine.WebRTCEngine;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Class for translate callbacks from WebRTC engine for all client
 * All WebRTC callbacks will be sent to all existence accounts
 * Each account has own SIP client
 */
public class SipSignallingBridge {

    static String TAG = "SipSignallingBridge()";

    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final SipSignallingBridge ourInstance = new SipSignallingBridge();

    public static SipSignallingBridge getInstance() {
        return ourInstance;
    }

    private SipSignallingBridge() {
    }

    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Log.d(TAG , "SignalingState: " + newState);

        List<Account> accounts = SUMApplication.app().getAccountManager().getAllAccounts();

        for (Account el : accounts) {

            Log.d(TAG , "el: " + el.getLogin());

            WebRTCEngine webRTCEngine = el.getP2PController().getCurrentWerbrtEngine();

            if (webRTCEngine != null){
                webRTCEngine.onSignalingChange(newState);
            }

        }

    }

    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        Log.d(TAG , "IceGatheringState: " + newState);

        List<Account> accounts = SUMApplication.app().getAccountManager().getAllAccounts();

        for (Account el : accounts) {

            Log.d(TAG , "el: " + el.getLogin());

            WebRTCEngine webRTCEngine = el.getP2PController().getCurrentWerbrtEngine();

            if (webRTCEngine != null){
                webRTCEngine.onIceGatheringChange(newState);
            }

            // Checked separately from the WebRTC engine, so for one account either, both or
            // neither engine may receive the state.
            SipRTCEngine sipRTCEngine = el.getConnections().getSipClient().getSipRTCEngine();

            if (sipRTCEngine != null){
                sipRTCEngine.onIceGatheringChange(newState);
            }
        }
    }
}

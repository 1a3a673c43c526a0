/*
 * Relays WebRTC peer-connection state changes to each account from the application's account
 * manager. Signaling changes go to the account's current WebRTC engine, while ICE gathering
 * changes go to that engine and also to its SIP RTC engine. One shared instance keeps no state, so
 * calls need no order.
 */
package org.bradarex.apprtc;

import android.util.Log;

import im.sum.p2p.webrtcengine.SipRTCEngine;
import im.sum.p2p.webrtcengine.WebRTCEngine;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

import org.webrtc.PeerConnection;

public class SipSignallingBridge {
    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static final SipSignallingBridge ourInstance = new SipSignallingBridge();
    static String TAG = "SipSignallingBridge()";

    public static SipSignallingBridge getInstance() {
        return ourInstance;
    }

    private SipSignallingBridge() {
    }

    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Log.d(TAG, "SignalingState: " + newState);

        for (Account el : SUMApplication.app().getAccountManager().getAllAccounts()) {
            Log.d(TAG, "el: " + el.getLogin());
            WebRTCEngine engine = el.getP2PController().getCurrentWerbrtEngine();
            // Accounts without a current engine are skipped rather than failing the loop.
            if (engine != null) {
                engine.onSignalingChange(newState);
            }
        }
    }

    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {

        Log.d(TAG, "IceGatheringState: " + newState);
        for (Account el : SUMApplication.app().getAccountManager().getAllAccounts()) {
            Log.d(TAG, "el: " + el.getLogin());
            WebRTCEngine engine = el.getP2PController().getCurrentWerbrtEngine();
            if (engine != null) {
                engine.onIceGatheringChange(newState);
            }
            // Reached whether or not the WebRTC engine was null, so each engine gets the change
            // independently.
            SipRTCEngine sipRTCEngine = el.getConnections().getSipClient().getSipRTCEngine();
            if (sipRTCEngine != null) {
                sipRTCEngine.onIceGatheringChange(newState);
            }
        }
    }
}

/*
 * Turns the system's phone-state broadcast into the app's own CALL_ACTION broadcast carrying a
 * single boolean flag.
 */
package fm.android.conference.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Phone (GSM) call state from the system, handed on to the call screen as CALL_ACTION: EXTRA_STATE
 * true while a phone call rings or goes on (the app's call is held), false when it is over.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    public static final String CALL_ACTION = "fm.android.conference.webrtc.CALL_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Broadcasts without a state extra are dropped, so no CALL_ACTION is sent for them.
        if (state == null) return;
        Intent callAction = new Intent(CALL_ACTION);
        // Both ringing and off-hook map to true; only the idle state gives false. Receivers read
        // the boolean under the literal key "EXTRA_STATE".
        callAction.putExtra("EXTRA_STATE", !TelephonyManager.EXTRA_STATE_IDLE.equals(state));
        context.sendBroadcast(callAction);
    }
}

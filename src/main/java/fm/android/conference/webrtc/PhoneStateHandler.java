/*
 * Turns a broadcast into one of two callbacks: a true "EXTRA_STATE" boolean extra calls onStart,
 * and false or a missing extra calls onFinish. onReceive is final, so subclasses supply only those
 * two methods.
 */
package fm.android.conference.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PhoneStateHandler extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean callStatus = intent.getBooleanExtra("EXTRA_STATE", false);

        if (callStatus) {
            onStart();
        } else {
            onFinish();
        }
    }

    abstract void onFinish();

    abstract void onStart();

}

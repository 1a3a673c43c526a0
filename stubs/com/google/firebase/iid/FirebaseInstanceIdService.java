// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (push SDK, not served
// by Maven Central): the service base that calls onTokenRefresh() on a worker thread when it gets
// the INSTANCE_ID_EVENT intent, which FirebaseInstanceId sends when it makes the token.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.init(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && FirebaseInstanceId.ACTION_TOKEN_EVENT.equals(intent.getAction())) {
            new Thread(() -> {
                try {
                    onTokenRefresh();
                } finally {
                    stopSelf(startId);
                }
            }, "FirebaseInstanceIdService").start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** Runs on a worker thread when the token of this install is made or changes. */
    public void onTokenRefresh() {
    }
}

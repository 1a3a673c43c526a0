/*
 * Turns each connectivity broadcast into a NetworkStateEvent on the app's EventController. The
 * event is true only when an active network exists and reports itself connected. A missing
 * ConnectivityManager or no active network both post false, so listeners get one event for every
 * broadcast.
 */
package im.sum.connections.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import im.sum.event.EventController;

/**
 * Connectivity changes, posted on the app's event bus as {@link NetworkStateEvent}.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        EventController.getInstance().post(new NetworkStateEvent(info != null && info.isConnected()));
    }

    public static class NetworkStateEvent {
        public final boolean isInternetAvailable;

        public NetworkStateEvent(boolean isInternetAvailable) {
            this.isInternetAvailable = isInternetAvailable;
        }
    }
}

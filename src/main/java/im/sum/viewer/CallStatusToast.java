/*
 * Builds localized toast texts about why a call can't start and shows them through SToast, so
 * callers may be on any thread.
 */
package im.sum.viewer;

import com.safeum.android.R;

import im.sum.connections.BaseClient;
import im.sum.store.SUMApplication;

/**
 * Toasts that tell why a call to a phone number cannot start now.
 */
public class CallStatusToast {

    /** A GSM call is going on. */
    public static void showCallGsmNotification() {
        SToast.show(SUMApplication.app().getString(R.string.call_gsm_active));
    }

    /** The call server connection of this login is not ready: its state is shown. */
    public static void showSipConnectingState(String login, BaseClient.ConnectingStatus status) {
        // Any status other than CONNECTING or CONNECTED, null included, shows the disconnected
        // label.
        int state = status == BaseClient.ConnectingStatus.CONNECTING ? R.string.sip_state_connecting
                : status == BaseClient.ConnectingStatus.CONNECTED ? R.string.sip_state_connected
                : R.string.sip_state_disconnected;
        SUMApplication app = SUMApplication.app();
        // The format string takes the login first and the localized state label second.
        SToast.show(app.getString(R.string.sip_connecting_state, login, app.getString(state)));
    }
}

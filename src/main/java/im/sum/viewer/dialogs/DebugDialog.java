/*
 * Builds the report text once, in the constructor, from the current account and its connections,
 * and wraps it in a dialog with only an OK button. show() just displays that prebuilt dialog, so
 * the values are a snapshot from construction time and do not refresh if a connection changes
 * while it is open.
 */
package im.sum.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import im.sum.connections.AccountConnections;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

/**
 * The login screen's hidden debug view: the app version, the device, the server node and the
 * state of the account's auth and register connections.
 */
public class DebugDialog {

    private final AlertDialog dialog;

    public DebugDialog(Context context) {
        SUMApplication app = SUMApplication.app();
        Account account = app.getCurrentAccount();
        AccountConnections connections = account.getConnections();
        // The server key line prints only true or false from isPresent(), never the key; every
        // other value is joined in as its string form.
        String text = "version: " + StaticData.getVersionName()
                + "\ndevice: " + app.getDeviceID()
                + "\nnode: " + account.getCurrentNode()
                + "\nserver key: " + account.getServerPublicKey().isPresent()
                + "\nauth: " + connections.getAuthClient().getConnectingStatus()
                + "\nregister: " + connections.getRegisterClient().getConnectingStatus();
        dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Debug")
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}

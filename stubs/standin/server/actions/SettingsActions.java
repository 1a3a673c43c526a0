/*
 * Part of the stand-in server (see StandInServer): security options, push ids and devices, and
 * the error logs the apps upload.
 */
package standin.server.actions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.Map;

import standin.server.Actions;
import standin.server.Call;
import standin.server.ServerAccount;
import standin.server.StandInServer;

public class SettingsActions implements Actions {

    @Override
    public void register(StandInServer server) {
        server.on("Auth", "SetSecurity", this::setSecurity);
        server.on("Devices", "SetPushUId", this::setPushUId);
        server.on("TroublesLogger", "SendLogs", this::sendLogs);
    }

    /** The options come encrypted to the server's key; those given replace the account's. */
    private void setSecurity(Call call) throws Exception {
        ServerAccount account = call.store().account(call.peer.login);
        if (account == null) {
            call.fail("NotLogged");
            return;
        }
        JSONObject options;
        try {
            options = new JSONObject(call.decryptCipher(call.request.getJSONObject("data")));
        } catch (GeneralSecurityException | RuntimeException e) {
            call.fail("Crypto");
            return;
        }
        for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
            String key = keys.next();
            account.security.put(key, options.get(key));
        }
        StandInServer.log(account.login + " security " + account.security);
        call.reply(null);
    }

    /** Stored for the connection's device; a logged-in device is listed with the account's. */
    private void setPushUId(Call call) throws Exception {
        String device = call.peer.deviceUID;
        String pushId = call.string("fcmpushuid");
        if (device == null || pushId == null) {
            call.fail("InvalidDeviceData");
            return;
        }
        call.store().pushIds.put(device, pushId);
        ServerAccount account = call.store().account(call.peer.login);
        JSONArray devices = new JSONArray();
        if (account == null) {
            devices.put(device(device, pushId));
        } else {
            account.devices.put(device, pushId);
            for (Map.Entry<String, String> entry : account.devices.entrySet()) {
                devices.put(device(entry.getKey(), entry.getValue()));
            }
        }
        call.reply(new JSONObject().put("devices", devices));
    }

    private static JSONObject device(String uid, String pushId) throws Exception {
        return new JSONObject().put("deviceuid", uid).put("push", !pushId.isEmpty());
    }

    /** The log server answers with a capital "Status". */
    private void sendLogs(Call call) throws Exception {
        if (!call.request.has("data")) {
            call.send(new JSONObject().put("Status", "Error").put("comment", "NoData"));
            return;
        }
        call.store().logs.add(call.request);
        StandInServer.log("log of '" + call.string("login") + "' from " + call.string("deviceuid") + " stored");
        call.send(new JSONObject().put("Status", "Success"));
    }
}

/*
 * Part of the stand-in server (see StandInServer): the key exchange and the ALT login (login
 * with a saved session), answered on every path.
 */
package standin.server.actions;

import org.json.JSONObject;

import java.security.GeneralSecurityException;

import standin.server.Actions;
import standin.server.Call;
import standin.server.Peer;
import standin.server.ServerAccount;
import standin.server.StandInServer;

public class CoreActions implements Actions {

    @Override
    public void register(StandInServer server) {
        server.on("Auth", "GetKeyUnique", this::getKeyUnique);
        server.on("Auth", "ALTLogin", this::altLogin);
    }

    private void getKeyUnique(Call call) throws Exception {
        call.peer.deviceUID = call.string("deviceuid");
        call.reply(new JSONObject().put("key", call.key().publicJson()));
    }

    /**
     * The session must be one the server gave this login; it comes encrypted to the server's key.
     * "syncdouble" tells that the login is also logged in from another device on this path.
     */
    private void altLogin(Call call) throws Exception {
        String session;
        try {
            session = call.decryptEC(call.request.optJSONObject("session"));
        } catch (GeneralSecurityException | RuntimeException e) {
            call.fail("Crypto");
            return;
        }
        String login = call.string("login");
        ServerAccount account = call.store().account(login);
        if (account == null || !account.sessions.contains(session)) {
            call.fail("InvalidSession");
            return;
        }
        String device = call.string("deviceuid");
        boolean syncDouble = false;
        for (Peer other : call.server.peers(login, call.peer.path)) {
            syncDouble |= other != call.peer && device != null && other.deviceUID != null && !device.equals(other.deviceUID);
        }
        call.peer.login = login;
        if (device != null) call.peer.deviceUID = device;
        call.reply(new JSONObject().put("syncdouble", syncDouble));
    }
}

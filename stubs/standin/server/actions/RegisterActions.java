/*
 * Part of the stand-in server (see StandInServer): sign-up by phone number on the Reg path.
 */
package standin.server.actions;

import org.json.JSONObject;

import java.security.GeneralSecurityException;

import standin.server.Actions;
import standin.server.Call;
import standin.server.ServerAccount;
import standin.server.StandInServer;

public class RegisterActions implements Actions {

    @Override
    public void register(StandInServer server) {
        server.on("Register", "UExist", this::uExist);
        server.on("Register", "GetSMS", this::getSms);
        server.on("Register", "CheckSMS", this::checkSms);
        server.on("Register", "Mobile", this::mobile);
    }

    private void uExist(Call call) throws Exception {
        call.reply(new JSONObject().put("exist", String.valueOf(call.store().account(call.string("login")) != null)));
    }

    /** A code to a number not registered yet; the app reads "comment" as the result. */
    private void getSms(Call call) throws Exception {
        String phone = call.string("login");
        if (phone == null || !phone.matches("\\+[0-9]{9,15}")) {
            call.fail("InvalidPhone");
        } else if (call.store().account(phone) != null) {
            call.fail("LoginExists");
        } else {
            SmsCodes.send(call, phone);
            call.reply(new JSONObject().put("comment", "Success"));
        }
    }

    private void checkSms(Call call) throws Exception {
        if (SmsCodes.check(call, call.string("login"), call.string("smspin"), "InvalidSMSPin")) {
            call.reply(null);
        }
    }

    /** The account of the number the code was sent to, with the password the app chose. */
    private void mobile(Call call) throws Exception {
        String phone = call.string("login");
        if (!SmsCodes.check(call, phone, call.string("smspin"), "InvalidSMSPin")) {
            return;
        }
        String passwordHash;
        try {
            passwordHash = call.decryptCipher(call.request.optJSONObject("password"));
        } catch (GeneralSecurityException | RuntimeException e) {
            call.fail("Crypto");
            return;
        }
        ServerAccount account = call.store().create(phone);
        if (account == null) {
            call.fail("LoginExists");
            return;
        }
        account.passwordHash = passwordHash;
        account.nickname = call.string("nickname");
        account.devices.put(call.request.optString("deviceuid"), call.request.optString("devicepushuid"));
        account.security.put("autodetectdisabled", Boolean.parseBoolean(call.string("autodetectdisabled")));
        call.store().smsCodes.remove(phone);
        StandInServer.log("registered " + phone);
        call.reply(null);
    }
}

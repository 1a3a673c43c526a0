/*
 * Part of the stand-in server (see StandInServer): login by password, recovery by SMS code and
 * the security options read at login.
 */
package standin.server.actions;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;

import standin.server.Actions;
import standin.server.Call;
import standin.server.ServerAccount;
import standin.server.StandInServer;

/**
 * Accounts with a text login are given at start: -Dstandin.accounts=FILE, one "login password"
 * a line (the app itself signs up by phone number only). Five wrong passwords in a row ban the
 * login for a minute.
 */
public class LoginActions implements Actions {

    static final long BAN_TIME = 60_000;
    private static final int TRIES_BEFORE_BAN = 5;

    @Override
    public void register(StandInServer server) {
        server.on("Auth", "GetAuth", this::getAuth);
        server.on("Auth", "Login", this::login);
        server.on("Auth", "GetSecurity", this::getSecurity);
        server.on("Recovery", "GetData", this::getData);
        server.on("Recovery", "Start", this::start);
        server.command("showadd", args -> server.store().account(args[0]).data.put("showadd", Boolean.parseBoolean(args[1])));
        String file = System.getProperty("standin.accounts");
        if (file != null) {
            try {
                for (String line : Files.readAllLines(Paths.get(file))) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length == 2 && server.store().create(fields[0]) != null) {
                        server.store().account(fields[0]).passwordHash = sha256(fields[1]);
                        StandInServer.log("account " + fields[0]);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("accounts file " + file + ": " + e, e);
            }
        }
    }

    public static String sha256(String text) throws GeneralSecurityException {
        return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private void getAuth(Call call) throws Exception {
        call.reply(new JSONObject().put("exist", call.store().account(call.string("login")) != null));
    }

    /** The password's SHA-256 comes encrypted to the server's key; success gives a new session. */
    private void login(Call call) throws Exception {
        ServerAccount account = call.store().account(call.string("login"));
        if (account == null) {
            call.fail("InvalidLogin");
            return;
        }
        long banLeft = (Long) account.data.getOrDefault("banUntil", 0L) - System.currentTimeMillis();
        if (banLeft > 0) {
            ban(call, banLeft);
            return;
        }
        String hash;
        try {
            hash = call.decryptEC(call.request.optJSONObject("password"));
        } catch (GeneralSecurityException | RuntimeException e) {
            call.fail("Crypto");
            return;
        }
        if (!hash.equals(account.passwordHash)) {
            int tries = (Integer) account.data.merge("wrongPasswords", 1, (a, b) -> (Integer) a + (Integer) b);
            if (tries >= TRIES_BEFORE_BAN) {
                account.data.remove("wrongPasswords");
                account.data.put("banUntil", System.currentTimeMillis() + BAN_TIME);
                ban(call, BAN_TIME);
            } else {
                call.fail("InvalidPassword");
            }
            return;
        }
        account.data.remove("wrongPasswords");
        call.peer.login = account.login;
        call.peer.deviceUID = call.string("deviceuid");
        StandInServer.log(account.login + " logged in");
        call.reply(new JSONObject().put("session", account.newSession()));
    }

    private static void ban(Call call, long left) throws Exception {
        call.send(new JSONObject().put("status", "Error").put("comment", "Ban").put("bantime", left));
    }

    /**
     * Every platform is allowed and no PIN is set until the account's own options say else; ads
     * are shown to an account set so (console: showadd).
     */
    private void getSecurity(Call call) throws Exception {
        ServerAccount account = call.store().account(call.peer.login);
        if (account == null) {
            call.fail("NotLogged");
            return;
        }
        JSONObject data = new JSONObject();
        for (String platform : new String[]{"web", "blb", "win", "wph", "mac", "ios", "and", "lin"}) {
            data.put(platform, true);
        }
        for (Map.Entry<String, Object> option : account.security.entrySet()) {
            data.put(option.getKey(), option.getValue());
        }
        call.reply(new JSONObject().put("data", data).put("showadd", account.data.getOrDefault("showadd", false)));
    }

    private void getData(Call call) throws Exception {
        String login = call.string("login");
        if (call.store().account(login) == null) {
            call.fail("UserNotFound");
            return;
        }
        SmsCodes.send(call, login);
        call.reply(null);
    }

    /** With the code sent by GetData the account gets the new password the app chose. */
    private void start(Call call) throws Exception {
        String login = call.string("login");
        ServerAccount account = call.store().account(login);
        if (account == null) {
            call.fail("UserNotFound");
            return;
        }
        if (!SmsCodes.check(call, login, call.string("smspin"), "!CorrectSMSPin")) {
            return;
        }
        try {
            account.passwordHash = call.decryptCipher(call.request.optJSONObject("password"));
        } catch (GeneralSecurityException | RuntimeException e) {
            call.fail("Crypto");
            return;
        }
        call.store().smsCodes.remove(login);
        StandInServer.log(login + " recovered");
        call.reply(null);
    }
}

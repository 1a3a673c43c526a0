/*
 * Part of the stand-in server (see StandInServer): the SMS gateway of sign-up and recovery.
 */
package standin.server.actions;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.server.Call;
import standin.server.StandInServer;

/**
 * A 6-digit code per request, "sent" by writing it to the console; three wrong tries void it.
 */
class SmsCodes {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Integer> wrongTries = new ConcurrentHashMap<>();

    static void send(Call call, String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        call.store().smsCodes.put(phone, code);
        wrongTries.remove(phone);
        StandInServer.log("SMS to " + phone + ": code " + code);
    }

    /**
     * @return true if the pin is the code sent to the phone; else the call is refused with
     * "Blocked" (no code, or voided) or wrongComment
     */
    static boolean check(Call call, String phone, String pin, String wrongComment) {
        String code = phone == null ? null : call.store().smsCodes.get(phone);
        if (code == null) {
            call.fail("Blocked");
            return false;
        }
        if (code.equals(pin)) {
            return true;
        }
        if (wrongTries.merge(phone, 1, Integer::sum) >= 3) {
            call.store().smsCodes.remove(phone);
        }
        call.fail(wrongComment);
        return false;
    }
}

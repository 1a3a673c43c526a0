/*
 * Part of the stand-in server (see StandInServer): the calls relay of the messages server
 * (Chats/SendData), the calls history it keeps from the signals it relays, and voice mail.
 */
package standin.server.actions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.Actions;
import standin.server.Call;
import standin.server.ServerAccount;
import standin.server.StandInServer;

/**
 * Relays one-to-one call signals and keeps, per account, a call history and voice mails in the
 * account's data map under "calls" and "voicemail", each created on first use. SendData needs a
 * logged-in sender, passes requests that carry a roomid to GroupActions, and otherwise pushes the
 * receiver a ChatsNewMessage with up to five copied data fields. Before that push, record reads
 * the type, where "audiocall" or "videocall" is followed by the signal: offer adds one entry at
 * the front of both parties' lists unless the sender already has that callid, while start, bye and
 * missed update the entry found by callid, or else the latest open call between the two, under one
 * class-wide lock. History and voice mail replies need the request login to match the connection's
 * login.
 */
public class CallsActions implements Actions {

    private static final String CALLS = "calls";
    private static final String VOICE_MAIL = "voicemail";

    @Override
    public void register(StandInServer server) {
        server.on("Chats", "SendData", this::sendData);
        server.on("Chats", "CallsHistory", this::callsHistory);
        server.on("Chats", "VoiceMailGet", this::voiceMailGet);
        server.command("voicemail", args -> leaveVoiceMail(server, args[0], args[1], Integer.parseInt(args[2])));
    }

    /**
     * Console: {@code voicemail <login> <from number> <seconds>} leaves that account an unheard
     * voice mail of that length, now (the recording itself is not kept).
     */
    public static void leaveVoiceMail(StandInServer server, String login, String from, int seconds) throws Exception {
        ServerAccount account = server.store().account(login);
        if (account == null) throw new IllegalArgumentException("no account " + login);
        Map<String, JSONObject> mails = voiceMails(account);
        synchronized (mails) {
            mails.put(String.valueOf(mails.size() + 1), new JSONObject().put("from", from.replaceFirst("^\\+", ""))
                    .put("to", login).put("size", 0).put("heard", 0).put("duration", seconds)
                    .put("calldate", System.currentTimeMillis() / 1000));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, JSONObject> voiceMails(ServerAccount account) {
        return (Map<String, JSONObject>) account.data.computeIfAbsent(VOICE_MAIL, k -> new ConcurrentHashMap<String, JSONObject>());
    }

    /**
     * Delivers the signal to the receiver's messages connections as a ChatsNewMessage from the
     * sender's login, and records call signals in both parties' history.
     */
    private void sendData(Call call) throws Exception {
        String sender = call.peer.login;
        if (sender == null) {
            call.fail("NotLoggedIn");
            return;
        }
        if (call.request.has("roomid")) {
            GroupActions.sendGroupData(call);
            return;
        }
        String receiver = call.string("receiver");
        ServerAccount to = call.store().account(receiver);
        JSONObject data = call.request.optJSONObject("data");
        if (to == null || data == null) {
            call.fail(to == null ? "UnknownReceiver" : "NoData");
            return;
        }
        JSONObject message = new JSONObject()
                .put("action", "ChatsNewMessage")
                .put("sender", sender)
                .put("receiver", receiver)
                .put("encrypted", false);
        for (String key : new String[]{"type", "message", "my", "opponent", "direction"}) {
            if (data.has(key)) message.put(key, data.get(key));
        }
        record(call, sender, to, data.optString("type"), data.optString("message", null));
        call.server.push(receiver, "Chats", message);
        call.reply(null);
    }

    /** offer: a new call in both histories; start: connected; bye / missed: ended. */
    private static void record(Call call, String sender, ServerAccount to, String type, String message) throws Exception {
        String kind = type.startsWith("audiocall") ? "audio" : type.startsWith("videocall") ? "video" : null;
        if (kind == null) return;
        String signal = type.substring(9);
        String callId = null;
        try {
            callId = message == null ? null : new JSONObject(message).optString("callid", null);
        } catch (Exception ignored) {
        }
        ServerAccount from = call.store().account(sender);
        synchronized (CallsActions.class) {
            if (signal.equals("offer") && callId != null && find(from, callId) == null) {
                long now = System.currentTimeMillis() / 1000;
                for (ServerAccount party : new ServerAccount[]{from, to}) {
                    calls(party).add(0, new JSONObject()
                            .put("callid", callId).put("caller", sender).put("callee", to.login)
                            .put("type", kind).put("calldate", now).put("connected", false).put("ended", false));
                }
            } else if (signal.equals("start") || signal.equals("bye") || signal.equals("missed")) {
                for (ServerAccount party : new ServerAccount[]{from, to}) {
                    JSONObject record = callId != null ? find(party, callId) : open(party, sender, to.login);
                    if (record == null || record.optBoolean("ended")) continue;
                    if (signal.equals("start")) record.put("connected", true);
                    else record.put("ended", true);
                }
            }
        }
    }

    private static JSONObject find(ServerAccount account, String callId) {
        for (JSONObject record : calls(account)) {
            if (callId.equals(record.optString("callid"))) return record;
        }
        return null;
    }

    /** The latest call between the two that has not ended. */
    private static JSONObject open(ServerAccount account, String a, String b) {
        for (JSONObject record : calls(account)) {
            String caller = record.optString("caller"), callee = record.optString("callee");
            boolean between = caller.equals(a) && callee.equals(b) || caller.equals(b) && callee.equals(a);
            if (between && !record.optBoolean("ended")) return record;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> calls(ServerAccount account) {
        return (List<JSONObject>) account.data.computeIfAbsent(CALLS, k -> new CopyOnWriteArrayList<JSONObject>());
    }

    /** The logged-in account's calls, newest first; a call is "missed" when it never connected. */
    private void callsHistory(Call call) throws Exception {
        ServerAccount account = ownAccount(call);
        if (account == null) return;
        JSONArray list = new JSONArray();
        for (JSONObject record : calls(account)) {
            list.put(new JSONObject(record.toString()).put("missed", !record.optBoolean("connected")));
        }
        call.reply(new JSONObject().put("calls", list));
    }

    /** The voice mails left for the logged-in account: id -> {from, to, size, heard, duration, calldate}. */
    private void voiceMailGet(Call call) throws Exception {
        ServerAccount account = ownAccount(call);
        if (account == null) return;
        JSONObject data = new JSONObject();
        for (Map.Entry<String, JSONObject> mail : voiceMails(account).entrySet()) data.put(mail.getKey(), mail.getValue());
        call.reply(new JSONObject().put("data", data));
    }

    private static ServerAccount ownAccount(Call call) {
        String login = call.string("login");
        if (call.peer.login == null || !call.peer.login.equals(login)) {
            call.fail("NotLoggedIn");
            return null;
        }
        return call.store().account(login);
    }
}

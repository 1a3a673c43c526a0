/*
 * Part of the stand-in server (see StandInServer): one request and its reply.
 */
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;

/**
 * Replies carry the request's "id", a "status" ("Success" or "Error") and the handler's fields
 * (a refused request names its reason in "comment").
 */
public class Call {

    public final JSONObject request;
    public final Peer peer;
    public final StandInServer server;

    Call(JSONObject request, Peer peer, StandInServer server) {
        this.request = request;
        this.peer = peer;
        this.server = server;
    }

    /**
     * @return the request's text field, or null
     */
    public String string(String key) {
        return request.isNull(key) ? null : request.optString(key, null);
    }

    public Store store() {
        return server.store();
    }

    public ServerKey key() {
        return server.key();
    }

    /** Success reply with these fields (null: none). */
    public void reply(JSONObject fields) {
        send(withStatus(fields, "Success"));
    }

    /** Refusal with its reason in "comment". */
    public void fail(String comment) {
        try {
            send(withStatus(new JSONObject().put("comment", comment), "Error"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A reply exactly as given, with the request's id added. */
    public void send(JSONObject reply) {
        try {
            reply.put("id", request.opt("id"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        peer.send(reply);
    }

    /** Text the client encrypted to the server's key ({"M1X","M1Y","M2"}). */
    public String decryptEC(JSONObject cipher) throws GeneralSecurityException {
        return server.key().decryptECText(cipher);
    }

    /** Text the client sent as a cipher object ({"M1X","M1Y","M2","IV","message"}). */
    public String decryptCipher(JSONObject cipher) throws GeneralSecurityException {
        return server.key().decryptCipherText(cipher);
    }

    private static JSONObject withStatus(JSONObject fields, String status) {
        try {
            JSONObject reply = fields == null ? new JSONObject() : fields;
            if (!reply.has("status")) {
                reply.put("status", status);
            }
            return reply;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

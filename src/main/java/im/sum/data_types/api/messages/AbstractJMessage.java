/*
 * Base of every request and reply. Requests build jmessage through the empty constructor and the
 * setters, then execute passes them to RequestsExecutor together with their callback and waiting
 * time. Replies are built from text by the String constructor and read through the shared status
 * checks and getParameter.
 */
package im.sum.data_types.api.messages;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.connections.BaseClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON message to or from a server: requests are executed on a client, and their replies are
 * built by parseResponse and handed to the request's callback.
 */
public abstract class AbstractJMessage {

    /**
     * Each message starts with this waiting time unless setWaitingTime changes it.
     */
    public static final long DEFAULT_WAITING_TIME = 20_000;

    private static final String ID = "id";
    private static final String STATUS = "status";
    private static final String COMMENT = "comment";
    private static final String SUCCESS = "Success";

    protected JSONObject jmessage;
    private AbstractInvoker callBack;
    private long waitingTime = DEFAULT_WAITING_TIME;

    public AbstractJMessage() {
        jmessage = new JSONObject();
    }

    /**
     * Text that is not a JSON object, or null, leaves an empty object instead of an exception:
     * isEmpty is then true, isSuccess is false and every getParameter returns null.
     */
    public AbstractJMessage(String json) {
        try {
            jmessage = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            jmessage = new JSONObject();
        }
    }

    public abstract String getID();

    public abstract AbstractJMessage parseResponse(String response);

    public boolean isSuccess() {
        // An exact, case-sensitive match; a missing status counts as failure.
        return SUCCESS.equals(jmessage.optString(STATUS));
    }

    public boolean isConnectionError() {
        return "ConnectionError".equals(jmessage.optString(COMMENT));
    }

    public boolean isCryptoError() {
        return "Crypto".equals(jmessage.optString(COMMENT));
    }

    public boolean isEmpty() {
        return jmessage.length() == 0;
    }

    public String getParameter(String key) {
        // Null for a missing key or JSON null. Other values come back as text, so {"rate":0.05}
        // gives "0.05" and true gives "true".
        return jmessage.has(key) && !jmessage.isNull(key) ? jmessage.optString(key) : null;
    }

    public void setParameters(String key, String value) {
        try {
            jmessage.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public void setCallBack(AbstractInvoker callBack) {
        this.callBack = callBack;
    }

    public AbstractInvoker getCallBack() {
        return callBack;
    }

    public void setWaitingTime(long waitingTime) {
        this.waitingTime = waitingTime;
    }

    public long getWaitingTime() {
        return waitingTime;
    }

    /**
     * Raw "id" of the message, whatever getID of the subclass returns.
     */
    public String getRawID() {
        return jmessage.isNull(ID) ? null : jmessage.optString(ID, null);
    }

    public void setRawID(String id) {
        try {
            // With a null id, org.json's put removes the key instead of storing it.
            jmessage.put(ID, id);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Sends the request on the client (queued there until it is connected); its reply, or the end
     * of its waiting time, goes to the callback.
     */
    public void execute(BaseClient client) {
        // Control passes to the RequestsExecutor singleton, and the message carries its own
        // callback and waiting time into it.
        RequestsExecutor.getInstance().execute(this, client);
    }

    @Override
    public String toString() {
        return jmessage.toString();
    }
}

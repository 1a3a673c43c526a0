/*
 * Matches replies to requests through one process-wide map from raw id to a pending entry that
 * holds the request and its timeout. execute gives a request an id if it has none, registers it
 * with a timer and then sends it. handleResponse, fed each incoming JSON text, removes the
 * matching entry, cancels its timer and hands the parsed reply to the callback. Whichever of the
 * reply or the timer removes the entry first wins, so each registration ends in at most one of the
 * two outcomes.
 */
package im.sum.apihandler;

import android.os.Handler;
import android.os.Looper;

import im.sum.connections.BaseClient;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Pending requests of all clients, keyed by the raw "id" their replies echo. A reply goes to its
 * request's callback: onSynchronHandling and onBackground on the receiving thread, then onSuccess
 * or onError on the main thread. A request with no reply within its waiting time leaves the queue
 * and gets onResponseTimeOut on the main thread.
 */
public class RequestsExecutor {

    private static final String TAG = RequestsExecutor.class.getSimpleName();
    private static final RequestsExecutor INSTANCE = new RequestsExecutor();

    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Seeded with the clock, so the first id is one above the start time in milliseconds: with a
     * start value of 1000, the first request gets "1001".
     */
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    /**
     * One daemon thread runs all timeouts and does not keep the process alive.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public static RequestsExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(AbstractJMessage request, BaseClient client) {
        execute(request, client, false);
    }

    /**
     * @param beforeLogin send at once on the open socket, ahead of the client's queue (the
     *                    client's own login requests)
     */
    public void execute(AbstractJMessage request, BaseClient client, boolean beforeLogin) {
        // An id the caller already set is kept.
        if (request.getRawID() == null) {
            request.setRawID(String.valueOf(ids.incrementAndGet()));
        }
        // Registered before sending, so even an immediate reply finds its entry.
        await(request.getRawID(), request, client);
        if (beforeLogin) {
            try {
                client.send(request.toString());
            } catch (RuntimeException e) {
                // A send failure is only logged; the entry stays and ends in a timeout.
                Log.d(TAG, "not sent: " + e);
            }
        } else {
            client.sendMessage(request);
        }
    }

    /**
     * Waits for one more reply with this id for the request (a request answered in several parts).
     */
    public void addCallBack(String id, AbstractJMessage request) {
        // There is no client, so a timeout here removes nothing from a client queue.
        await(id, request, null);
    }

    private void await(String id, AbstractJMessage request, BaseClient client) {
        Pending entry = new Pending(request);
        Pending old = pending.put(id, entry);
        // A new registration under the same id replaces the old one and stops its timer; the old
        // request then gets neither a reply nor a timeout callback.
        if (old != null) {
            old.timeout.cancel(false);
        }
        entry.timeout = timer.schedule(() -> {
            // The two-argument remove succeeds only if this exact entry is still mapped, so a
            // stale timer cannot drop a newer entry or one a reply already took.
            if (pending.remove(id, entry)) {
                if (client != null) {
                    client.removeFromQueue(request);
                }
                Log.d(TAG, "no reply in " + request.getWaitingTime() + " ms: " + request);
                AbstractInvoker callBack = request.getCallBack();
                if (callBack != null) {
                    onMain(() -> callBack.onResponseTimeOut(request));
                }
            }
        }, request.getWaitingTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * @return true when the message was the reply to a pending request
     */
    @SuppressWarnings("unchecked")
    public boolean handleResponse(String json) {
        String id;
        try {
            JSONObject message = new JSONObject(json);
            // Messages with no id, or a null id, are not replies and return false.
            if (!message.has("id") || message.isNull("id")) {
                return false;
            }
            id = message.getString("id");
        } catch (JSONException e) {
            return false;
        }
        // Removing first means a second reply with the same id, or a reply after the timeout,
        // returns false.
        Pending entry = pending.remove(id);
        if (entry == null) {
            return false;
        }
        entry.timeout.cancel(false);
        AbstractJMessage response = entry.request.parseResponse(json);
        AbstractInvoker callBack = entry.request.getCallBack();
        // Still returns true, because the id matched, even when there is no callback or the reply
        // could not be parsed.
        if (callBack == null || response == null) {
            return true;
        }
        callBack.onSynchronHandling(response);
        callBack.onBackground(response);
        if (response.isSuccess()) {
            onMain(() -> callBack.onSuccess(response));
        } else {
            onMain(() -> callBack.onError(response));
        }
        return true;
    }

    private static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static class Pending {
        final AbstractJMessage request;
        /**
         * Set just after the entry is mapped and read by other threads, hence volatile.
         */
        volatile ScheduledFuture<?> timeout;

        Pending(AbstractJMessage request) {
            this.request = request;
        }
    }
}

/*
 * Gives every request callback empty default hooks, so a subclass overrides only the ones it
 * needs; T is the parsed reply type.
 */
package im.sum.apihandler;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.utils.Log;

/**
 * Callback of a request. For each reply RequestsExecutor calls onSynchronHandling and onBackground
 * on the receiving thread, then onSuccess or onError on the main thread; with no reply within the
 * request's waiting time it calls onResponseTimeOut on the main thread.
 */
public class AbstractInvoker<T extends AbstractJMessage> {

    private static final String TAG = AbstractInvoker.class.getSimpleName();

    public void onSynchronHandling(T response) {
    }

    public void onBackground(T response) {
    }

    public void onSuccess(T response) {
    }

    public void onError(T response) {
        // The default only logs, naming the subclass through its runtime class.
        Log.d(TAG, getClass().getName() + " error reply: " + response);
    }

    public void onResponseTimeOut(AbstractJMessage request) {
        // Receives the original request, not a reply, since none arrived.
        Log.d(TAG, getClass().getName() + " no reply: " + request);
    }
}

package im.sum.p2p.webrtcengine;

import android.app.Activity;

/**
 * Set of handles for listen changes in webrtc engine
 */
public abstract class CallListener {

    /**
     * Every UI-thread wrapper below posts through this activity, so it must stay non-null for the
     * listener's lifetime.
     */
    protected Activity activity;

    public CallListener(Activity activity) {
        this.activity = activity;
    }

    /**
     * Helper for run from inside UI thread
     */
    public void runOnUIThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    /**
     * Listener when webrtc engine is started and ready
     * @param room the name of the room
     */
    protected abstract void onReady(final String room);

    /**
     * inside UI thread
     * @see CallListener#onReady(String)
     */
    public void onUIReady(final String room) {
        // runOnUiThread calls onReady at once when already on the UI thread, otherwise queues it
        // for the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onReady(room);
            }
        });
    }

    /**
     * Listener when webrtc engine is disposed
     * @param manual is call finished manually or by failure
     */
    protected void onDispose(boolean manual) {
    }

    /**
     * inside UI thread
     * @see CallListener#onDispose(boolean)
     */
    public void onDisposeUIThread(final boolean manual) {
        // onDispose, onStartCall and onFinishCall default to no-ops, so subclasses must implement
        // only onReady and onStartConversationX.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onDispose(manual);
            }
        });
    }

    /**
     * Listener when webrtc engine start call
     */
    protected void onStartCall() {}

    /**
     * inside UI thread
     * @see CallListener#onStartCall()
     */
    public void onStartCallUIThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStartCall();
            }
        });
    }

    /**
     * Listener when webrtc engine finish call
     * @param id muc user id or sip session id
     */
    protected void onFinishCall(String id) {}

    /**
     * Listener when p2p connection established
     */
    protected abstract void onStartConversationX();

    /**
     * inside UI thread
     * @see CallListener#onStartConversationX()
     */
    public void onStartConversation() {
        // The UI-thread entry point is onStartConversation, while subclasses implement
        // onStartConversationX.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStartConversationX();
            }
        });
    }
}

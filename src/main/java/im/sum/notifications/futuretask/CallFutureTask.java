/*
 * Holds only the tag under which SUMApplication tracks the pending task of an accepted call.
 */
package im.sum.notifications.futuretask;

/**
 * The app's pending task for a call the user accepted: kept by SUMApplication under {@link #TAG}
 * (makeFuture / activateFuture / removeFuture).
 */
public class CallFutureTask {

    public static final String TAG = "CallFutureTask";
}

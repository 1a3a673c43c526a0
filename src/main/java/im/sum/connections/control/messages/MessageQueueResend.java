/*
 * Holds one process-wide scheduled executor of two daemon threads, wrapped so that its tasks
 * return listenable futures; every caller gets the same instance from
 * ServiceHolder.SCHEDULED_EXECUTOR_SERVICE().
 */
package im.sum.connections.control.messages;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;

/**
 * Shared background executor of the connections' work.
 */
public class MessageQueueResend {

    public static final class ServiceHolder {
        /**
         * Built when ServiceHolder is first loaded, and shared from then on. Daemon threads do not
         * keep the JVM running, so tasks still pending at exit may never run.
         */
        private static final ListeningScheduledExecutorService SERVICE =
                MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(2, r -> {
                    Thread thread = new Thread(r, "MessageQueueResend");
                    thread.setDaemon(true);
                    return thread;
                }));

        public static ListeningScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE() {
            return SERVICE;
        }
    }
}

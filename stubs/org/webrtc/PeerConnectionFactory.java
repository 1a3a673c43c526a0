// Stand-in for the WebRTC library's org.webrtc.PeerConnectionFactory (the native media engine is
// not built here): makes peer connections and local audio objects, and owns the one signalling
// thread on which every peer connection of the factory works and calls its observers back.
package org.webrtc;

import android.util.Log;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnectionFactory {

    private static final String TAG = "PeerConnectionFactory";

    public static class Options {
    }

    private volatile Thread signalingThread;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        signalingThread = t;
        return t;
    });

    public PeerConnectionFactory(Options options) {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        // Never null here, whereas the library returns null when it cannot make the native
        // connection; the constraints are ignored.
        return new PeerConnection(this, rtcConfig, observer);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /**
     * The constraints are ignored here, unlike the library, which applies them to the audio
     * source.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * The source is ignored, so the track is tied to no audio source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /** Runs what is queued already, then stops the signalling thread. */
    public void dispose() {
        signaling.shutdown();
    }

    /** Queues work on the signalling thread; dropped once the factory is disposed. */
    void post(Runnable task) {
        try {
            signaling.execute(() -> guarded(task));
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "factory disposed, call dropped");
        }
    }

    /** Runs work on the signalling thread and waits for its result, as the native calls block. */
    <T> T call(Callable<T> task, T whenDisposed) {
        if (Thread.currentThread() == signalingThread) {
            return callGuarded(task, whenDisposed);
        }
        try {
            Future<T> result = signaling.submit(() -> callGuarded(task, whenDisposed));
            return result.get();
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "factory disposed, call dropped");
            return whenDisposed;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return whenDisposed;
        } catch (java.util.concurrent.ExecutionException e) {
            return whenDisposed; // not reached: callGuarded catches everything
        }
    }

    /** An observer's exception is logged and the signalling thread goes on. */
    private static void guarded(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Log.e(TAG, "exception on the signalling thread", t);
        }
    }

    private static <T> T callGuarded(Callable<T> task, T whenFailed) {
        try {
            return task.call();
        } catch (Throwable t) {
            Log.e(TAG, "exception on the signalling thread", t);
            return whenFailed;
        }
    }
}

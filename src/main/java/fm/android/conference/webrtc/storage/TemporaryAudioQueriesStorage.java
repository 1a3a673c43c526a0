/*
 * Holds a single eagerly created instance of this TemporaryQueriesStorage subclass, reached
 * through getInstance. The private constructor prevents other instances.
 */
package fm.android.conference.webrtc.storage;

public class TemporaryAudioQueriesStorage extends TemporaryQueriesStorage {

    private TemporaryAudioQueriesStorage() {

    }

    private static final TemporaryAudioQueriesStorage ourInstance = new TemporaryAudioQueriesStorage();

    public static TemporaryAudioQueriesStorage getInstance() {
        return ourInstance;
    }
}

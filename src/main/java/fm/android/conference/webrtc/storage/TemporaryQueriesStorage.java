/*
 * Holds three mutable collections with no logic or locking of its own; callers add, read and
 * remove through the returned objects.
 */
package fm.android.conference.webrtc.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Signals kept for calls whose engine is not ready yet (by call id; legacy calls without an id by
 * opponent login), and the ids of calls that have ended. The collections are live.
 */
public class TemporaryQueriesStorage {

    private final HashMap<UUID, QueryEntry> incomingQueries = new HashMap<>();
    private final HashMap<String, QueryEntry> oldShityQueries = new HashMap<>();
    private final List<UUID> uuidsCemetery = new ArrayList<>();

    /**
     * Protected, so instances come only from subclasses or this package.
     */
    protected TemporaryQueriesStorage() {
    }

    /**
     * Returns the map itself, so a caller's changes are seen by every other holder; callers that
     * share it across threads must synchronize themselves.
     */
    public HashMap<UUID, QueryEntry> getIncomingQueries() {
        return incomingQueries;
    }

    public HashMap<String, QueryEntry> getOldShityQueries() {
        return oldShityQueries;
    }

    public List<UUID> getUuidsCemetery() {
        return uuidsCemetery;
    }
}

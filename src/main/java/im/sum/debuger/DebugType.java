/*
 * Kinds of debug events, used as the type of a DebugArg.
 */
package im.sum.debuger;

public enum DebugType {
    RECONNECT, WBRTC, SYNC, REG, AUTH
}

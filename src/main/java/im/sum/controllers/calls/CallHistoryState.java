/*
 * The loading states of the call history, which CallsController uses to choose the screen it
 * shows.
 */
package im.sum.controllers.calls;

public enum CallHistoryState {
    DOWNLOADING,
    DOWNLOADED,
    NOT_DOWNLOADED
}

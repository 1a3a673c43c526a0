/*
 * The three outputs that a call's sound can be routed to.
 */
package im.sum.controllers.calls;

/**
 * Where the call's sound goes.
 */
public enum AudioDirection {
    EARPIECE, BLUETOOTH, SOUNDSPEAKER
}

/*
 * Lists the four states a peer-to-peer link can be reported in.
 */
package im.sum.p2p.engine;

public enum P2PState {
    WAITING, INITIALIZING, UP, DOWN
}

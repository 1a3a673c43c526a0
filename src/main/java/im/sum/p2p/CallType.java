/*
 * Kinds of call-history entry: account-to-account audio or video, or SIP.
 */
package im.sum.p2p;

/**
 * What a call-history entry was: an audio or video call between accounts, or a SIP call to a
 * phone number.
 */
public enum CallType {
    AUDIO, VIDEO, SIP
}

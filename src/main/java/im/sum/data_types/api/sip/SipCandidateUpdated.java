/*
 * Plain holder with public fields and no logic.
 */
package im.sum.data_types.api.sip;

/**
 * An ICE candidate in a SIP message.
 */
public class SipCandidateUpdated {
    public String sdpMid;
    public int sdpMLineIndex;
    public String candidate;
}

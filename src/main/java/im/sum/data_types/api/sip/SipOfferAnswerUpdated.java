/*
 * Plain holder of a description's type and text, with no logic.
 */
package im.sum.data_types.api.sip;

/**
 * A session description in a SIP message.
 */
public class SipOfferAnswerUpdated {
    public String type;
    public String sdp;
}

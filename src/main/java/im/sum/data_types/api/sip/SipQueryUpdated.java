/*
 * Plain holder whose data field nests the call's offer, answer and candidates.
 */
package im.sum.data_types.api.sip;

/**
 * A SIP offer/answer message as written by Jackson: action, subaction, id and data.
 */
public class SipQueryUpdated {
    public String action;
    public String subaction;
    public String id;
    public SipDataUpdated data;
}

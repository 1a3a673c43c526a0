/*
 * Plain holder with public fields; offer, answer and candidates may each be left null.
 */
package im.sum.data_types.api.sip;

import java.util.List;

/**
 * Data of a SIP offer/answer: the number called (or calling), the description and candidates.
 */
public class SipDataUpdated {
    public String callee;
    public String caller;
    public SipOfferAnswerUpdated offer;
    public SipOfferAnswerUpdated answer;
    public List<SipCandidateUpdated> candidates;
}

/*
 * Returns true only for the exact text "{}"; null, blank or any other string gives false.
 */
package im.sum.p2p;

public class P2PUtiles {
    public static boolean isEmpty(String offerAnswer) {
        if (offerAnswer != null && offerAnswer.equals("{}")) {
            return true;
        }
        return false;
    }
}

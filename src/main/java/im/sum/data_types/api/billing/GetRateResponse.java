/*
 * Reads the rate and the country from a GetRate reply.
 */
package im.sum.data_types.api.billing;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Reply to GetRateRequest: the rate (euros per minute) and the country of the number.
 */
public class GetRateResponse extends AbstractJMessage {

    public GetRateResponse(String jmessage) {
        super(jmessage);
    }

    public String getRate() {
        // Returned as text exactly as the server wrote it: a number such as 0.05 comes back as
        // "0.05", and a missing rate as null.
        return getParameter(Struct.RATE);
    }

    public String getCountry() {
        return getParameter(Struct.COUNTRY);
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String jmessage) {
        return new GetRateResponse(jmessage);
    }

    public static final class Struct {
        public static String ID = "id";
        public static String RATE = "rate";
        public static String COUNTRY = "country";
    }
}

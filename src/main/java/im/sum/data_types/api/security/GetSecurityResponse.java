/*
 * Wraps the GetSecurity reply, exposing its "data" object as a SecurityOption and its "showadd"
 * flag.
 */
package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Reply to GetSecurity: the options under "data" and the ad flag "showadd".
 */
public class GetSecurityResponse extends AbstractJMessage {

    public GetSecurityResponse(String json) {
        super(json);
    }

    public SecurityOption getSecureData() {
        // Builds a new SecurityOption over the reply's data object on each call; when "data" is
        // missing or not an object, every option reads false or null.
        return new SecurityOption(jmessage.optJSONObject(Struct.DATA));
    }

    public boolean isShowAdd() {
        // False when the key is absent.
        return jmessage.optBoolean(Struct.SHOW_ADD, false);
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new GetSecurityResponse(response);
    }

    public static final class Struct {
        public static String ID = "id";
        public static String DATA = "data";
        public static String SHOW_ADD = "showadd";
    }
}

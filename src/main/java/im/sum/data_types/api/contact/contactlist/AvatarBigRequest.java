/*
 * Fixes the subaction to GetBig on the shared avatar request and reads replies as
 * AvatarBigResponse.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Avatar/GetBig: a contact's large avatar.
 */
public class AvatarBigRequest extends AvatarRequest {

    public AvatarBigRequest() {
        super("GetBig");
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new AvatarBigResponse(response);
    }
}

/*
 * Adds the group from a new-group notification to the account's group buffer and then raises the
 * UpdateMessages event.
 */
package im.sum.data_types.api.autoresponse.group_notification;

import im.sum.data_types.GroupData;
import im.sum.data_types.api.autoresponse.profile_notification.ProfileUpader;
import im.sum.event.NotifyArgument;
import im.sum.store.Account;

import org.json.JSONObject;

/**
 * GroupChatsNewNotification {"group": {"room", "name", "participants"}}: the account was added to
 * a group chat.
 */
public class GroupChatsNewNotificationHandler implements ProfileUpader {

    @Override
    public void process(Account account, JSONObject notification) {
        GroupData group = new GroupData(notification.optJSONObject("group"));
        // Keyed by room id, so a group already held under that id is replaced. This runs on the
        // calling thread, unlike the contact handler, which posts its work to the main looper.
        account.getGroupsBuffer().put(group.getRoomID(), group);
        NotifyArgument.newBuilder().event("im.sum.chat.MainActivity.UpdateMessages").build().notifying();
    }
}

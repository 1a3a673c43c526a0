/*
 * Copies each room's message array from the server's dialogs object into the matching group that
 * is already in the account's groups buffer.
 */
package im.sum.controllers;

import android.content.Context;

import im.sum.data_types.GroupData;
import im.sum.data_types.api.messagesV2.GroupDialogsResponse;
import im.sum.store.Account;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Puts the group dialogs the server sent into the account's group chats.
 */
public class GroupMessagesHandler {

    public GroupMessagesHandler(Account account, Context context) {
    }

    public void notify(GroupDialogsResponse response, Account account) {
        JSONObject dialogs = response.getDialogs();
        for (Iterator<String> rooms = dialogs.keys(); rooms.hasNext(); ) {
            String room = rooms.next();
            GroupData group = account.getGroupsBuffer().get(room);
            // Rooms that are not in the buffer are skipped, and so are keys whose value is not an
            // array. A matching group's earlier messages are replaced, not merged.
            if (group != null && dialogs.optJSONArray(room) != null) {
                group.setMessages(dialogs.optJSONArray(room));
            }
        }
    }
}

/*
 * Parses a direct message and hands it to the account's signal handlers, which take call signals.
 * Anything they decline is only logged.
 */
package im.sum.controllers;

import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.store.Account;
import im.sum.utils.Log;

/**
 * ChatsNewMessage: a message to this account. Call signals go on to the calls controllers.
 */
public class IncomingMessagesHandler implements IncomingHandler {

    private static final String TAG = "IncomingMessagesHandler";
    private final SignalMessageHandlers signals;

    public IncomingMessagesHandler(Account account) {
        signals = new SignalMessageHandlers(account);
    }

    @Override
    public void handle(String message) {
        MessageData data = MessageData.valueOf(message);
        // callDataHandle returns false for a message that is not one of the call signals it
        // handles.
        if (!signals.callDataHandle(data)) {
            Log.d(TAG, "not a call signal: " + data);
        }
    }
}

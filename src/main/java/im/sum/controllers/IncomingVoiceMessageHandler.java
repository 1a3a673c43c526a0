/*
 * On each voice-mail notice, raises the account's unheard mail count and broadcasts an intent so
 * the calls list refreshes. The notice text is only logged.
 */
package im.sum.controllers;

import android.content.Intent;

import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

/**
 * ChatsNewVoiceMessage: a voice mail was left for the account; it counts as unheard and the
 * calls list is told to update.
 */
public class IncomingVoiceMessageHandler implements IncomingHandler {

    private final Account account;

    public IncomingVoiceMessageHandler(Account account) {
        this.account = account;
    }

    @Override
    public void handle(String message) {
        Log.d("IncomingVoiceMessageHandler", message);
        // The message is never parsed, so every notice adds to the count, a repeated one included.
        account.getCallsController().incrementMailCount();
        SUMApplication.app().sendBroadcast(new Intent("im.sum.chat.MainActivity.UpdateCalls"));
    }
}

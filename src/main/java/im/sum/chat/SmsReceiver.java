/*
 * Joins the bodies of all parts of the received SMS in order before searching, so a code split
 * across parts is still found.
 */
package im.sum.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Incoming SMS: a code in the text (a run of 5 to 8 digits) goes to the app's sign-up and login
 * forms as the "REGSMS" broadcast with the code as "message".
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * The look-around stops part of a longer number from matching: "code 123456" gives 123456,
     * while "1234567890" gives no match.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{5,8}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder text = new StringBuilder();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            text.append(message.getMessageBody());
        }
        Matcher code = CODE.matcher(text);
        // Only the first code found is sent.
        if (code.find()) {
            // Restricted to this app's package, so only its own receivers get the code.
            context.sendBroadcast(new Intent("REGSMS").putExtra("message", code.group())
                    .setPackage(context.getPackageName()));
        }
    }
}

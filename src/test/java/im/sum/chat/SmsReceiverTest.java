/*
 * Builds an SMS_RECEIVED intent carrying one hand-made GSM deliver PDU and passes it straight to
 * SmsReceiver.onReceive. It then checks that the last broadcast the app sent is REGSMS, with the
 * six-digit code from the text as its message extra.
 */
package im.sum.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    @Test
    public void codeOfIncomingSmsGoesToTheFormsAsRegsms() {
        Application app = RuntimeEnvironment.getApplication();
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu("Your code 042917, valid 5 min")})
                .putExtra("format", "3gpp");
        new SmsReceiver().onReceive(app, sms);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("REGSMS", sent.get(sent.size() - 1).getAction());
        assertEquals("042917", sent.get(sent.size() - 1).getStringExtra("message"));
    }

    /** A GSM SMS-DELIVER from +15550001111, text in the 7-bit alphabet (ASCII letters, digits). */
    private static byte[] deliverPdu(String text) {
        // The last header byte is the text's character count, cast to a byte, so the text must be
        // shorter than 256 characters.
        byte[] head = {0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x00, 0x10, 0x11, (byte) 0xF1,
                0x00, 0x00, 0x62, 0x21, 0x41, 0x00, 0x00, 0x00, 0x00, (byte) text.length()};
        // Seven bits per character, rounded up to whole bytes: the 29-character text above needs
        // (29*7+7)/8 = 26 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            packed[bit / 8] |= (byte) (text.charAt(i) << (bit % 8));
            // Character i starts at bit 7*i. At a start offset of 0 or 1 all seven bits fit in
            // that byte; from offset 2 the overflow goes into the next byte. For i = 1, bit 7: the
            // lowest bit lands at the top of byte 0 and the other six at the bottom of byte 1.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (text.charAt(i) >> (8 - bit % 8));
            }
        }
        byte[] pdu = new byte[head.length + packed.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(packed, 0, pdu, head.length, packed.length);
        return pdu;
    }
}

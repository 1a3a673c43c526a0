/*
 * Drives an in-call keypad: each key press inserts its symbol into an EditText at the caret and
 * plays the matching DTMF tone, both into the call through every RTP sender of the current SIP
 * engine and locally through a ToneGenerator. The constructor binds the layout, creates the
 * ToneGenerator and calls KeyboardUtils.disableInput on the number field; release frees the
 * generator when the screen goes away. keyboardClick maps a key to a symbol and a tone code,
 * addKeyIntoNumber edits the text and caret, and clickDelete removes one character before the
 * caret, or the last two when a parenthesis is found.
 */
package im.sum.viewer.calls;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import im.sum.R;
import im.sum.p2p.webrtcengine.SipRTCEngine;
import im.sum.static_data.KeyboardUtils;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import org.webrtc.RtpSender;

public class DtmfKeyboardView {

    private static final String TAG = "DtmfKeyboardView";

    @BindView(R.id.number_1)
    LinearLayout number_1;
    @BindView(R.id.number_2)
    LinearLayout number_2;
    @BindView(R.id.number_3)
    LinearLayout number_3;
    @BindView(R.id.number_4)
    LinearLayout number_4;
    @BindView(R.id.number_5)
    LinearLayout number_5;
    @BindView(R.id.number_6)
    LinearLayout number_6;
    @BindView(R.id.number_7)
    LinearLayout number_7;
    @BindView(R.id.number_8)
    LinearLayout number_8;
    @BindView(R.id.number_9)
    LinearLayout number_9;
    @BindView(R.id.number_star)
    LinearLayout number_star;
    @BindView(R.id.number_0)
    LinearLayout number_0;
    @BindView(R.id.number_diez)
    LinearLayout number_diez;
    
    @BindView(R.id.phone_number)
    EditText mNumber;

    /**
     * Local tone settings: the DTMF audio stream at maximum volume, each tone lasting 150 ms.
     */
    private int streamType = AudioManager.STREAM_DTMF;
    private int volume = ToneGenerator.MAX_VOLUME;
    private int durationMs = 150;
    /**
     * Null when construction failed or after release; each use checks for null first.
     */
    private ToneGenerator toneGenerator;

    public DtmfKeyboardView(View rootView) {
        ButterKnife.bind(this, rootView);
        // disableInput shares this try, so if the ToneGenerator constructor throws, disableInput
        // is skipped, while key presses still edit the number and send tones into the call.
        try {
            toneGenerator = new ToneGenerator(streamType, volume);
            KeyboardUtils.disableInput(mNumber);
        } catch (Exception e) {
            Log.e(TAG, "ToneGenerator init failed", e);
        }
    }

    /**
     * Frees the ToneGenerator's native audio resource once the keypad's screen is gone.
     */
    public void release() {
        // The null check together with the reset below makes a second call do nothing.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    ////////////////////////// Edit number //////////////////////////

    private String deleteOneSymbol(String numberStr) {
        // Null or empty text returns an empty string without touching the field.
        if (numberStr == null || numberStr.length() == 0) {
            return "";
        }
        // Only the selection end is read, so when a range is selected one character before its end
        // is removed rather than the whole range.
        int lastPos = mNumber.getSelectionEnd();
        Log.d("caret", lastPos + "");
        // Caret at the end drops the last character, e.g. "123" with caret 3 becomes "12" with
        // caret 2.
        if (lastPos == numberStr.length()) {
            numberStr = numberStr.substring(0, numberStr.length() - 1);
            mNumber.setText(numberStr);
            mNumber.setSelection(numberStr.length());
        } else if (lastPos < numberStr.length() && lastPos != 0) {
            numberStr = numberStr.substring(0, lastPos - 1).concat(numberStr.substring(lastPos));
            mNumber.setText(numberStr);
            mNumber.setSelection(lastPos - 1);
        } else {
            // Caret at position 0 has nothing before it, so the field is left as it was.
            return "";
        }

        return numberStr;
    }

    /**
     * Removes the last two characters whatever the caret position; the caller supplies text of at
     * least two characters.
     */
    private String deleteTwoSymbol(String numberStr) {
        return numberStr.substring(0, numberStr.length() - 2);
    }

    @OnClick(R.id.delNumberBtn)
    public void clickDelete() {
        String numberStr = mNumber.getText().toString();
        if (numberStr.length() == 0) {
            return;
        }
        String lastChar;
        // At lengths 5 and 9 the second-to-last character is inspected instead of the last, e.g.
        // "(12)3" has length 5 and yields ")", so both "3" and ")" are removed, leaving "(12".
        if (numberStr.length() == 5 || numberStr.length() == 9) {
            lastChar = Character.toString(numberStr.charAt(numberStr.length() - 2));
        } else {
            lastChar = Character.toString(numberStr.charAt(numberStr.length() - 1));
        }
        // With a parenthesis found, the last two characters go regardless of the caret; otherwise
        // the caret-aware single delete runs, and its return value is unused because it has
        // already updated the field.
        if (lastChar.equals(")") || lastChar.equals("(")) {
            mNumber.setText(deleteTwoSymbol(numberStr));
        } else {
            deleteOneSymbol(numberStr);
        }
    }

    ////////////////////////// Keyboard //////////////////////////

    @OnClick({R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4, R.id.number_5, R.id.number_6, R.id.number_7,
            R.id.number_8, R.id.number_9, R.id.number_star, R.id.number_0, R.id.number_diez})
    public void keyboardClick(View view) {
        Log.d(TAG, "view pressed " + view.getId());
        // append the pressed key to the number and play its DTMF tone
        if (view.getId() == number_1.getId()) {
            checkPhoneFiled("1");
            sendTone(1);
        } else if (view.getId() == number_2.getId()) {
            checkPhoneFiled("2");
            sendTone(2);

        } else if (view.getId() == number_3.getId()) {
            checkPhoneFiled("3");
            sendTone(3);

        } else if (view.getId() == number_4.getId()) {
            checkPhoneFiled("4");
            sendTone(4);

        } else if (view.getId() == number_5.getId()) {
            checkPhoneFiled("5");
            sendTone(5);

        } else if (view.getId() == number_6.getId()) {
            checkPhoneFiled("6");
            sendTone(6);

        } else if (view.getId() == number_7.getId()) {
            checkPhoneFiled("7");
            sendTone(7);

        } else if (view.getId() == number_8.getId()) {
            checkPhoneFiled("8");
            sendTone(8);

        } else if (view.getId() == number_9.getId()) {
            checkPhoneFiled("9");
            sendTone(9);

        } else if (view.getId() == number_diez.getId()) {
            // Diez passes code 11 and star code 10; sendTone turns those codes into the "#" and
            // "*" symbols.
            checkPhoneFiled("#");
            sendTone(11);

        } else if (view.getId() == number_0.getId()) {
            checkPhoneFiled("0");
            sendTone(0);

        } else if (view.getId() == number_star.getId()) {
            checkPhoneFiled("*");
            sendTone(10);
        }
    }

    private void addKeyIntoNumber(String currentNumber) {
        // Three cases by selection: a caret at the end appends, a caret elsewhere inserts, and a
        // selected range is replaced by the key.
        int lastPos = mNumber.getSelectionStart();
        int lastPosEnd = mNumber.getSelectionEnd();
        String oldStr = mNumber.getText().toString();
        if (lastPos == lastPosEnd && lastPos == oldStr.length()) {
            String appendStr = oldStr + currentNumber;
            mNumber.setText(appendStr);
            // e.g. "12" with caret 2 and key "3" becomes "123" with caret 3.
            mNumber.setSelection(mNumber.length());
        } else if (lastPos == lastPosEnd) {
            // e.g. "13" with caret 1 and key "2" becomes "123", and the caret lands at 2, just
            // after the new key.
            String appendStr = oldStr.substring(0, lastPos).concat(currentNumber).concat(oldStr.substring(lastPos, oldStr.length()));
            mNumber.setText(appendStr);
            mNumber.setSelection(lastPos + 1);
        } else if (lastPos < lastPosEnd) {
            // e.g. "1234" with 1..3 selected and key "9" becomes "194"; the caret goes to the end
            // of the text, not after the key.
            String appendStr = oldStr.substring(0, lastPos).concat(currentNumber).concat(oldStr.substring(lastPosEnd, oldStr.length()));
            mNumber.setText(appendStr);
            mNumber.setSelection(appendStr.length());
        }
    }

    private void checkPhoneFiled(String currentNumber) {

        // An empty key string is ignored; each key in keyboardClick passes exactly one character.
        if (currentNumber.length() == 0) {
            return;
        }

        addKeyIntoNumber(currentNumber);
    }

    private void sendTone(int cur) {
        int toneType;
        String symbol;
        // Codes 10 and 11 map to the ToneGenerator constants for * and #; codes 0 to 9 are used
        // directly as the tone type, matching TONE_DTMF_0 to TONE_DTMF_9.
        if (cur == 11) {
            toneType = ToneGenerator.TONE_DTMF_P;
            symbol = "#";
        } else if (cur == 10) {
            toneType = ToneGenerator.TONE_DTMF_S;
            symbol = "*";
        } else {
            toneType = cur;
            symbol = String.valueOf(cur);
        }
        Log.d(TAG, "TONE: " + symbol);
        // The engine is looked up through the current account's SIP client on every press; a null
        // engine skips the in-call tones, but the local tone still plays.
        SipRTCEngine engine = SUMApplication.app().getCurrentAccount().getConnections().getSipClient().getSipRTCEngine();
        if (engine != null) {
            // Each sender of the peer connection has the symbol queued as a DTMF tone lasting 300
            // ms with a 50 ms gap after it.
            for (RtpSender sender : engine.getPeerConnectionClient().getPeerConnection().getSenders()) {
                sender.dtmf().insertDtmf(symbol, 300, 50);
            }
        }
        if (toneGenerator != null) {
            // The local tone lasts durationMs, 150 ms, half the length of the tone sent into the
            // call.
            toneGenerator.startTone(toneType, durationMs); 
        }
    }
}

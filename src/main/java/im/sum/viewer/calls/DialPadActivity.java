/*
 * Sets the dial-pad layout and gives the activity's content root to a new CustomKeyboardView,
 * which is not kept in a field.
 */
package im.sum.viewer.calls;

import android.app.Activity;
import android.os.Bundle;

/**
 * Screen of the dial pad for calls to phone numbers (CustomKeyboardView).
 */
public class DialPadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sip_dial_pad);
        new CustomKeyboardView(findViewById(android.R.id.content));
    }
}

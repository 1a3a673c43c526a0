/*
 * An AuthScreenButton that the login flow turns off while a login runs and back on afterwards
 * through setLoginingProcess.
 */
package im.sum.viewer.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The login screen's main button (an auth screen button); while a login runs it is disabled.
 */
public class LoginButton extends AuthScreenButton {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoginingProcess(boolean isLogining) {
        setEnabled(!isLogining);
        // Clickability is toggled together with enabled so the button accepts no taps while a
        // login runs.
        setClickable(!isLogining);
    }
}

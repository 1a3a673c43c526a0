package im.sum.viewer.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The login screen's main button; while a login runs it is disabled.
 */
public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoginingProcess(boolean isLogining) {
        setEnabled(!isLogining);
        setClickable(!isLogining);
    }
}

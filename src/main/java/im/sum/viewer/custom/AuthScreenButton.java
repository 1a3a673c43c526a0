/*
 * A Button that adds one helper, which shows a short toast with the waiting_auth_end string. The
 * four constructors only pass their arguments through to Button's.
 */
package im.sum.viewer.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.safeum.android.R;

import im.sum.viewer.SToast;

public class AuthScreenButton extends Button {

    public AuthScreenButton(Context context) {
        super(context);
    }

    public AuthScreenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthScreenButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AuthScreenButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void showWaitNotification() {
        SToast.showFast(getContext().getString(R.string.waiting_auth_end));
    }
}

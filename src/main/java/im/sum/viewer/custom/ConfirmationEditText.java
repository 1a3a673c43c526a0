/*
 * An EditText that starts editable but, after deactivate, asks for confirmation before it can be
 * edited again. The activated state serves as the lock flag. deactivate clears it and hides the
 * cursor. A touch-down while the flag is clear shows a yes/no dialog whose confirm action sets the
 * flag and restores the cursor.
 */
package im.sum.viewer.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import im.sum.viewer.R;
import im.sum.viewer.dialogs.YesNoDialog;

public class ConfirmationEditText extends EditText implements View.OnTouchListener {

    /**
     * Built once in init for this view's context; the same dialog instance is shown on every
     * locked touch.
     */
    private YesNoDialog dialog;

    public ConfirmationEditText(Context context) {
        super(context);
        init();
    }

    public ConfirmationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfirmationEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ConfirmationEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
    /**
     * Every constructor calls this, so a new field starts unlocked and is registered as its own
     * touch listener.
     */
    private void init(){
        setActivated(true);
        dialog = new YesNoDialog(getContext(), getContext().getString(R.string.dialog_editing_confirmation_title), getContext().getString(R.string.dialog_editing_confirmation_description), confirmEditing);
        setOnTouchListener(this);
    }
    /**
     * Field initializers run before the constructor body, so this runnable already exists when
     * init hands it to the dialog as the confirm action.
     */
    private Runnable confirmEditing = new Runnable() {
        @Override
        public void run() {
            setActivated(true);
            setCursorVisible(true);
        }
    };
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN is consumed only while locked, so EditText's own handling never sees it then.
        // Other actions, and every action while unlocked, pass through.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            if(!isActivated()) {
                dialog.show();
                return true;
            }
        }
        return false;
    }
    /**
     * Locks the field; the next touch-down shows the dialog, and the caret returns only after the
     * user confirms.
     */
    public void deactivate(){
        setActivated(false);
        setCursorVisible(false);
    }
}

/*
 * Stops the soft keyboard from opening for one field, or hides it for whichever view has focus in
 * an activity.
 */
package im.sum.static_data;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard helpers.
 */
public class KeyboardUtils {

    /** The field keeps its text and cursor but opens no soft keyboard (a keypad fills it). */
    public static void disableInput(EditText editText) {
        if (editText != null) editText.setShowSoftInputOnFocus(false);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so nothing is hidden. Flag 0
        // hides the keyboard however it was shown.
        if (view != null && manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

/*
 * Builds the dialog once in the constructor; show() only displays it, and pressing either button
 * closes it.
 */
package im.sum.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A question with Yes and No; Yes runs the given task.
 */
public class YesNoDialog {

    private final AlertDialog dialog;

    /**
     * onYes runs on the Yes click, so it must not be null if Yes can be pressed; No has a null
     * listener and only closes the dialog.
     */
    public YesNoDialog(Context context, String title, String message, Runnable onYes) {
        dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (d, which) -> onYes.run())
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}

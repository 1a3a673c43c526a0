/*
 * Fills a DtmfKeyboardView's fields with views found under a source view and routes their clicks
 * back to it. The constructor looks up each key layout in keypad order (1-9, star, 0, hash). It
 * gives each key a debouncing listener that calls keyboardClick with the clicked view and records
 * the keys for later cleanup. Then it binds the number field and the delete button. unbind() may
 * run only once; a second call throws IllegalStateException.
 */
package im.sum.viewer.calls;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import im.sum.R;

/**
 * Wires a DtmfKeyboardView to the views under source: the twelve keys call keyboardClick, the
 * delete button clickDelete, and the number field is filled; unbind() undoes it.
 */
public class DtmfKeyboardView_ViewBinding implements Unbinder {
    /**
     * Becomes null in unbind(); that is how a repeated unbind is detected.
     */
    private DtmfKeyboardView target;

    /**
     * Kept so unbind() can remove key listeners after the target's fields have been nulled.
     */
    private View[] keys;
    private View viewDelete;

    public DtmfKeyboardView_ViewBinding(final DtmfKeyboardView target, View source) {
        this.target = target;

        target.number_1 = key(source, R.id.number_1, "number_1");
        target.number_2 = key(source, R.id.number_2, "number_2");
        target.number_3 = key(source, R.id.number_3, "number_3");
        target.number_4 = key(source, R.id.number_4, "number_4");
        target.number_5 = key(source, R.id.number_5, "number_5");
        target.number_6 = key(source, R.id.number_6, "number_6");
        target.number_7 = key(source, R.id.number_7, "number_7");
        target.number_8 = key(source, R.id.number_8, "number_8");
        target.number_9 = key(source, R.id.number_9, "number_9");
        target.number_star = key(source, R.id.number_star, "number_star");
        target.number_0 = key(source, R.id.number_0, "number_0");
        target.number_diez = key(source, R.id.number_diez, "number_diez");
        keys = new View[]{target.number_1, target.number_2, target.number_3, target.number_4, target.number_5,
                target.number_6, target.number_7, target.number_8, target.number_9, target.number_star,
                target.number_0, target.number_diez};
        // findRequiredView throws when the id is missing under source, and its message includes
        // the description string.
        target.mNumber = Utils.findRequiredViewAsType(source, R.id.phone_number, "field 'mNumber'", EditText.class);
        viewDelete = Utils.findRequiredView(source, R.id.delNumberBtn, "method 'clickDelete'");
        viewDelete.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickDelete();
            }
        });
    }

    private LinearLayout key(View source, int id, String name) {
        View view = Utils.findRequiredView(source, id, "field '" + name + "' and method 'keyboardClick'");
        // A debouncing listener drops rapid repeated clicks, so a fast double tap sends one
        // keyboardClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.keyboardClick(v);
            }
        });
        // Casts the view to LinearLayout; a view of another type throws with a message that names
        // the field.
        return Utils.castView(view, id, "field '" + name + "'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        // Taken into a local before the field is nulled, so the rest of the method still reaches
        // the target.
        DtmfKeyboardView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.number_1 = null;
        target.number_2 = null;
        target.number_3 = null;
        target.number_4 = null;
        target.number_5 = null;
        target.number_6 = null;
        target.number_7 = null;
        target.number_8 = null;
        target.number_9 = null;
        target.number_star = null;
        target.number_0 = null;
        target.number_diez = null;
        target.mNumber = null;

        // Iterates the saved array, because the target's key fields are already null at this
        // point.
        for (View key : keys) key.setOnClickListener(null);
        keys = null;
        viewDelete.setOnClickListener(null);
        viewDelete = null;
    }
}

/*
 * Wires the views of a keypad-and-dialer layout into the fields of a CustomKeyboardView and routes
 * their events to its methods. The constructor looks up each required view under source by id,
 * casts it into the matching target field, keeps its own reference to every view it attaches a
 * listener to, and installs click, long-click, touch or text listeners that forward to the target.
 * unbind may run only once; it nulls the target's fields, detaches every listener it installed and
 * drops its own view references, so the layout stops pointing back at the target.
 */
package im.sum.viewer.calls;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import im.sum.R;

public class CustomKeyboardView_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared at the start of unbind; a null value marks the bindings
     * as already released, which is what makes a second unbind fail.
     */
    private CustomKeyboardView target;

    /**
     * Each of these fields keeps the exact view a listener was attached to, so unbind can still
     * detach the listener after the target's own field for that view has been nulled.
     */
    private View view7f0900f0;
    private View view7f0900f1;
    private View view7f0900f2;
    private View view7f0900f3;
    private View view7f0900f4;
    private View view7f0900f5;
    private View view7f0900f6;
    private View view7f0900f7;
    private View view7f0900f8;
    private View view7f0900fa;
    private View view7f0900fb;
    private View view7f0900f9;
    private View view7f090103;
    /**
     * The watcher instance is kept because removeTextChangedListener needs the same object that
     * was added; a new watcher would not match and the old one would stay attached.
     */
    private TextWatcher view7f090103TW;
    private View view7f0900ff;
    private View view7f090101;

    /**
     * The lint warning silenced here is raised by the setOnTouchListener calls on the keypad views
     * below.
     */
    @SuppressLint("ClickableViewAccessibility")
    public CustomKeyboardView_ViewBinding(final CustomKeyboardView target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws with this description when the id is absent from source, so a
        // layout missing any key fails right here instead of leaving a null field behind.
        view = Utils.findRequiredView(source, R.id.number_1, "field 'number_1', method 'keyboardClick', and method 'keyboardTouch'");
        // castView checks the found view against LinearLayout and throws, naming the field, if the
        // layout uses a different widget type for this id.
        target.number_1 = Utils.castView(view, R.id.number_1, "field 'number_1'", LinearLayout.class);
        view7f0900f0 = view;
        // DebouncingOnClickListener drops a click that arrives while an earlier debounced click is
        // still pending, so a fast double tap reaches keyboardClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.keyboardClick(v);
            }
        });
        // The boolean from keyboardTouch is returned unchanged; when it is true Android treats the
        // touch as consumed and the click listener above does not fire for that gesture.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.keyboardTouch(v, event);
            }
        });
        // Keys 2 to 9, star and diez repeat the key-1 pattern exactly: required lookup, cast to
        // LinearLayout, a stored view reference, a debounced click and a touch forwarder.
        view = Utils.findRequiredView(source, R.id.number_2, "field 'number_2', method 'keyboardClick', and method 'keyboardTouch'");
        target.number_2 = Utils.castView(view, R.id.number_2, "field 'number_2'", LinearLayout.class);
        view7f0900f1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.keyboardClick(v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.keyboardTouch(v, event);
            }
        });
        view = Utils.findRequiredView(source, R.id.number_3, "field 'number_3', method 'keyboardClick', and method 'keyboardTouch'");
        target.number_3 = Utils.castView(view, R.id.number_3, "field 'number_3'", LinearLayout.class);
        view7f0900f2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.keyboardClick(v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.keyboardTouch(v, event);
            }
        });
        view = Utils.findRequiredView(source, R.id.number_4, "field 'number_4', method 'keyboardClick', and method 'keyboardTouch'");
        target.number_4 = Utils.castView(view, R.id.number_4, "field 'number_4'", LinearLayout.class);
        view7f0900f3 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.keyboardClick(v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.keyboardTouch(v, event);
            }
        });
        view = Utils.findRequiredView(source, R.id.number_5, "field 'number_5', method 'keyboardClick', and method 'keyboardTouch'");
        target.number_5 = Utils.castView(view, R.id.number_5, "field 'number_5'", LinearLayout.class);
        view7f0900f4 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.keyboardClick(v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.keyboardTouch(v, event);
            }
        });
        view = Utils.findRequiredView(source, R.id.number_6, "field 'number_6', method 'keyboardClick', and method 'keyboardTouch'");
        target.number_6 = Utils.castView(view, R.id.number_6, "field 'number_6'", LinearLayout.class);
        view7f0900f5 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.keyboardClick(v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.keyboardTouch(v, event);
            }
        });
        view = Utils.findRequiredView(source, R.id.number_7, "field 'number_7', method 'keyboardClick', and method 'keyboardTouch'");
        target.number_7 = Utils.castView(view, R.id.number_7, "field 'number_7'", LinearLayout.class);
        view7f0900f6 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.keyboardClick(v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.keyboardTouch(v, event);
            }
        });
        view = Utils.findRequiredView(source, R.id.number_8, "field 'number_8', method 'keyboardClick', and method 'keyboardTouch'");
        target.number_8 = Utils.castView(view, R.id.number_8, "field 'number_8'", LinearLayout.class);
        view7f0900f7 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.keyboardClick(v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.keyboardTouch(v, event);
            }
        });
        view = Utils.findRequiredView(source, R.id.number_9, "field 'number_9', method 'keyboardClick', and method 'keyboardTouch'");
        target.number_9 = Utils.castView(view, R.id.number_9, "field 'number_9'", LinearLayout.class);
        view7f0900f8 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.keyboardClick(v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.keyboardTouch(v, event);
            }
        });
        view = Utils.findRequiredView(source, R.id.number_star, "field 'number_star', method 'keyboardClick', and method 'keyboardTouch'");
        target.number_star = Utils.castView(view, R.id.number_star, "field 'number_star'", LinearLayout.class);
        view7f0900fa = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.keyboardClick(v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.keyboardTouch(v, event);
            }
        });
        // Key 0 differs from the other keys: its description lists an extra onClick method, and it
        // gets a long-click listener in addition to click and touch.
        view = Utils.findRequiredView(source, R.id.number_0, "field 'number_0', method 'keyboardClick', method 'onClick', and method 'keyboardTouch'");
        target.number_0 = Utils.castView(view, R.id.number_0, "field 'number_0'", LinearLayout.class);
        view7f0900fb = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.keyboardClick(v);
            }
        });
        // The boolean returned by the target's onClick decides whether the long press is consumed;
        // if it is, Android does not also deliver a normal click when the finger lifts.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.onClick(v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.keyboardTouch(v, event);
            }
        });
        view = Utils.findRequiredView(source, R.id.number_diez, "field 'number_diez', method 'keyboardClick', and method 'keyboardTouch'");
        target.number_diez = Utils.castView(view, R.id.number_diez, "field 'number_diez'", LinearLayout.class);
        view7f0900f9 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.keyboardClick(v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.keyboardTouch(v, event);
            }
        });
        // linearPrice, mBalance, mRate, mCountry and addContactBtn are only looked up and cast,
        // with no listener attached, so no view reference is kept for them and unbind only nulls
        // their target fields.
        target.linearPrice = Utils.findRequiredViewAsType(source, R.id.linearPrice, "field 'linearPrice'", LinearLayout.class);
        // The phone number field is cast to EditText for the target but handled as a TextView when
        // the watcher is added and removed, since addTextChangedListener is defined there.
        view = Utils.findRequiredView(source, R.id.phone_number, "field 'mNumber' and method 'onTextChanged'");
        target.mNumber = Utils.castView(view, R.id.phone_number, "field 'mNumber'", EditText.class);
        view7f090103 = view;
        // Only onTextChanged forwards to the target; beforeTextChanged and afterTextChanged are
        // required by TextWatcher and do nothing. The forwarder fires for every text change,
        // including ones made in code by setText.
        view7f090103TW = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.onTextChanged(s, start, before, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) view).addTextChangedListener(view7f090103TW);
        target.mBalance = Utils.findRequiredViewAsType(source, R.id.mBalance, "field 'mBalance'", TextView.class);
        target.mRate = Utils.findRequiredViewAsType(source, R.id.mRate, "field 'mRate'", TextView.class);
        target.mCountry = Utils.findRequiredViewAsType(source, R.id.mCountryName, "field 'mCountry'", TextView.class);
        target.addContactBtn = Utils.findRequiredViewAsType(source, R.id.addContactBtn, "field 'addContactBtn'", Button.class);
        // The delete button's click calls clickDelete with no argument, unlike the keypad keys,
        // which pass the clicked view.
        view = Utils.findRequiredView(source, R.id.delNumberBtn, "field 'delNumberBtn' and method 'clickDelete'");
        target.delNumberBtn = Utils.castView(view, R.id.delNumberBtn, "field 'delNumberBtn'", Button.class);
        view7f0900ff = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickDelete();
            }
        });
        // The call button forwards the clicked view to outgoingCallClick through the same
        // debounced click listener as the keys.
        view = Utils.findRequiredView(source, R.id.callBtn, "field 'callBtn' and method 'outgoingCallClick'");
        target.callBtn = Utils.castView(view, R.id.callBtn, "field 'callBtn'", Button.class);
        view7f090101 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.outgoingCallClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        CustomKeyboardView target = this.target;
        // A second call finds target already null and throws, so a double release shows up at once
        // instead of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before any other step, so the binding is marked as released even if a later step
        // in this method throws.
        this.target = null;

        // Nulling the target's fields means the target no longer holds these views after it is
        // unbound.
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
        target.linearPrice = null;
        target.mNumber = null;
        target.mBalance = null;
        target.mRate = null;
        target.mCountry = null;
        target.addContactBtn = null;
        target.delNumberBtn = null;
        target.callBtn = null;

        // Listeners are detached through the stored references because the target fields were
        // nulled just above; each anonymous listener captures the target, so leaving them attached
        // would keep it reachable from the views.
        view7f0900f0.setOnClickListener(null);
        view7f0900f0.setOnTouchListener(null);
        view7f0900f0 = null;
        view7f0900f1.setOnClickListener(null);
        view7f0900f1.setOnTouchListener(null);
        view7f0900f1 = null;
        view7f0900f2.setOnClickListener(null);
        view7f0900f2.setOnTouchListener(null);
        view7f0900f2 = null;
        view7f0900f3.setOnClickListener(null);
        view7f0900f3.setOnTouchListener(null);
        view7f0900f3 = null;
        view7f0900f4.setOnClickListener(null);
        view7f0900f4.setOnTouchListener(null);
        view7f0900f4 = null;
        view7f0900f5.setOnClickListener(null);
        view7f0900f5.setOnTouchListener(null);
        view7f0900f5 = null;
        view7f0900f6.setOnClickListener(null);
        view7f0900f6.setOnTouchListener(null);
        view7f0900f6 = null;
        view7f0900f7.setOnClickListener(null);
        view7f0900f7.setOnTouchListener(null);
        view7f0900f7 = null;
        view7f0900f8.setOnClickListener(null);
        view7f0900f8.setOnTouchListener(null);
        view7f0900f8 = null;
        view7f0900fa.setOnClickListener(null);
        view7f0900fa.setOnTouchListener(null);
        view7f0900fa = null;
        // Key 0 is the only view with a long-click listener, so it alone has one cleared here.
        view7f0900fb.setOnClickListener(null);
        view7f0900fb.setOnLongClickListener(null);
        view7f0900fb.setOnTouchListener(null);
        view7f0900fb = null;
        view7f0900f9.setOnClickListener(null);
        view7f0900f9.setOnTouchListener(null);
        view7f0900f9 = null;
        ((TextView) view7f090103).removeTextChangedListener(view7f090103TW);
        // The watcher was removed just above with the same instance that was added; only after
        // that are both references dropped.
        view7f090103TW = null;
        view7f090103 = null;
        // The delete and call buttons received only click listeners, so only those are cleared.
        view7f0900ff.setOnClickListener(null);
        view7f0900ff = null;
        view7f090101.setOnClickListener(null);
        view7f090101 = null;
    }
}

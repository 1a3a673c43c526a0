/*
 * Dialog asking whether the device's own line number should go into a given phone field: it reads
 * the number from the telephony service, shows it, fills the field on Yes and shows the keyboard
 * for the field on No.
 */
package im.sum.viewer.settings;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.common.base.Strings;

public class DialogUserProfile extends DialogFragment {


    String mPhoneNumber;

    Context context;

    EditText mPhone;

    public DialogUserProfile() {
    }

    /**
     * The field's id goes into the arguments because they survive recreation, while the context
     * and field references do not; onCreateDialog uses it to find the field again.
     */
    public DialogUserProfile(Context context, EditText phone) {
        this.context = context;
        mPhone = phone;
        Bundle arguments = new Bundle();
        arguments.putInt("phone_id", phone.getId());
        setArguments(arguments);
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system through the no-argument constructor: the activity and its phone
        // field are found again, the field by its id.
        if (mPhone == null) {
            context = getActivity();
            mPhone = (EditText) getActivity().findViewById(getArguments().getInt("phone_id"));
        }
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // May return null or empty: the message then shows no number and Yes leaves the field.
        mPhoneNumber = Strings.nullToEmpty(tMgr.getLine1Number());

        // The message puts the number on its own line under the prompt text.
        return new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.dialog_own_number_title))
                .setMessage(context.getResources().getString(R.string.own_number_message) + "\n" + mPhoneNumber)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                        // No hands the user back to manual typing by showing the keyboard for the
                        // field before closing the dialog.
                        imm.showSoftInput(mPhone, 0);
                        dialog.cancel();
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // A blank number leaves any text already in the field untouched.
                        if (!mPhoneNumber.isEmpty()) {
                            mPhone.setText(mPhoneNumber);
                        }
                    }
                })
                .create();
    }
}

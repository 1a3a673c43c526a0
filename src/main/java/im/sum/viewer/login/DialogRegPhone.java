/*
 * Asks the user whether to use the line number that the telephony service reports for this device
 * as their sign-up phone number. On yes it writes that number, with one leading plus, into the
 * form's phone field and hides the keyboard. On no it shows the keyboard and resets the field to
 * "+". The caller passes in the context and field, or they are looked up from the host activity
 * when the framework rebuilds the dialog through the empty constructor.
 */
package im.sum.viewer.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import im.sum.R;


public class DialogRegPhone extends DialogFragment {
    Context context;
    EditText mPhone;
    String mPhoneNumber;

    /**
     * For the framework, which makes the dialog again when the phone turns or the process comes back.
     */
    public DialogRegPhone() {
    }

    public DialogRegPhone(Context c, EditText et) {
        context = c;
        mPhone = et;
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        if (mPhone == null) {
            // made again by the framework: the phone field of the sign-up form now showing
            context = getActivity();
            mPhone = getActivity().findViewById(R.id.et_phone_number);
        }
        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // The number is read each time the dialog is built. Every plus sign is stripped and
            // one is prefixed, so "+15551234" and "15551234" both show as "+15551234".
            mPhoneNumber = tMgr.getLine1Number();

        AlertDialog adb = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.register_kl1))
                .setMessage(context.getResources().getString(R.string.register_kl2) + "\n+" + mPhoneNumber.replace("+", ""))
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(mPhone, 0);

                                dialog.cancel();
                                // The field is reset after the dialog is cancelled, leaving only
                                // the plus so the user types the digits after it.
                                mPhone.setText("+");

                            }
                        }
                )

                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mPhone.getWindowToken(), 0);

                                // The number is normalised the same way as in the message, so the
                                // field holds exactly what the user agreed to.
                                mPhone.setText("+" + mPhoneNumber.replace("+", ""));



                            }
                        }
                )

                .create();

        return adb;
    }
}

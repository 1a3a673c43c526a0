/*
 * Drives a modal dialog that waits for an SMS, showing a spinner, a countdown bar, a close control
 * and an unable-to-receive button. A caller shows it and starts the five-minute countdown with
 * startTimer. Then either onReceive supplies the SMS value, which hides the dialog after 1.5 s, or
 * the countdown ends and the unable button is enabled with the listener set through
 * setSendSmsListener. Error replies show bold text and close after one second. dismiss clears the
 * dialog reference, so the instance cannot be shown again.
 */
package im.sum.viewer.dialogs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.safeum.android.R;

import im.sum.chat.SmsListener;
import im.sum.data_types.api.recovery.GetDataResponse;
import im.sum.utils.Log;

public class SmsAuthDialog implements SmsListener {

    private CountDownTimer downTimer;
    private ProgressBar mPbDialog,
            mPbCircle;
    private ImageButton mBtnClose;
    private LinearLayout mLlClose;
    private TextView mTvDialogText;
    private Button mBtnUnableReceive;

    private String receiveText;
    private String smsVariable;
    private View.OnClickListener sendSmsListener;
    private AlertDialog alertDialog;

    private Context context;

    /**
     * Consumes every key event, including Back, so the dialog closes only through its own controls
     * or code.
     */
    DialogInterface.OnKeyListener setOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog,
                             int keyCode, KeyEvent event) {
            return true;
        }
    };

    /**
     * Shared by the close icon and its surrounding layout.
     */
    View.OnClickListener closeWindow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private  BroadcastReceiver brGetSms;


    /**
     * The view fields are filled inside createDialog, so they are usable right after construction.
     * The stored context is needed later by onReceive, the countdown and the error handlers.
     */
    public SmsAuthDialog(Context context, Button buttonUnableReceive) {
        alertDialog = createDialog(context, dismissedDialogOnClickListener);
        receiveText = context.getResources().getString(R.string.waiting_for_sms);
        this.context = context;
    }

    private View.OnClickListener dismissedDialogOnClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (alertDialog != null)
                alertDialog.dismiss();
        }
    };

    /**
     * Inflates the layout as the custom title, so all content lives in the title view, and stores
     * its child views into the fields the other methods update; touches outside do not cancel.
     */
    private AlertDialog createDialog(Context context, View.OnClickListener l) {

        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.app.AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_reveice_sms_auth, null);
        TextView textView = (TextView) view.findViewById(R.id.tv_title);
        mTvDialogText = (TextView) view.findViewById(R.id.tv_text_item);
        mPbDialog = (ProgressBar) view.findViewById(R.id.pb_dialog);
        mPbCircle = (ProgressBar) view.findViewById(R.id.pb_circle);
        mBtnClose = (ImageButton) view.findViewById(R.id.iv_close);
        mLlClose = (LinearLayout) view.findViewById(R.id.ll_close);
        mBtnUnableReceive = (Button) view.findViewById(R.id.btn_unable_to_receive);
        mBtnUnableReceive.setVisibility(View.VISIBLE);
        mPbCircle.setVisibility(View.VISIBLE);
        mPbDialog.setVisibility(View.INVISIBLE);
        builder.setCustomTitle(view);
        dialog = builder.create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(setOnKeyListener);
        return dialog;
    }

    /**
     * Does nothing after dismiss or while already showing. Cancels any earlier countdown and
     * resets the views, but does not start a new countdown.
     */
    public void show() {
        if (alertDialog != null) {
            if (!alertDialog.isShowing()) {
                if (downTimer != null) {
                    downTimer.cancel();
                }
                mDialogOnStart();
                alertDialog.show();
            }
        }
    }

    /**
     * Restores the waiting state: spinner on, bar hidden, unable button disabled, close controls
     * active.
     */
    private void mDialogOnStart() {
        mTvDialogText.setText(R.string.waiting_for_sms);
        mPbCircle.setVisibility(View.VISIBLE);
        mPbDialog.setVisibility(View.GONE);
        mBtnClose.setEnabled(true);
        mBtnUnableReceive.setEnabled(false);

        mBtnClose.setOnClickListener(closeWindow);
        mLlClose.setOnClickListener(closeWindow);
    }

    /**
     * Exceptions from dismissing are ignored; the countdown stops and the dialog reference is
     * always cleared, so later show calls do nothing.
     */
    public void dismiss() {
        if (downTimer != null) {
            downTimer.cancel();
        }
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        } catch (final IllegalArgumentException e) {
            // Ignore.
        } catch (final Exception e) {
            // Ignore.
        } finally {
            alertDialog = null;
            if (brGetSms != null && context != null) {
                context.unregisterReceiver(brGetSms);
            }
        }
    }

    /**
     * A null value is ignored and the countdown keeps running. Otherwise the value is kept and the
     * dialog hides 1500 ms later through alertDialog.dismiss, which keeps the reference. The
     * Handler binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    public void onReceive(String variable) {
        Log.d("SmsReceive", "receive");
        if (variable == null) {
            return;
        }

        if (this.downTimer != null) {
            this.downTimer.cancel();
        }
        this.smsVariable = variable;
        changeText(context.getResources().getString(R.string.sms_success_received_click_next));
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (alertDialog != null)
                    alertDialog.dismiss();
            }
        };

        handler.postDelayed(new Runnable() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 1500);

    }

    /**
     * Also resets the typeface to normal, undoing the bold set by showErrorResult.
     */
    public void changeText(String text) {
        if (alertDialog != null) {
            mTvDialogText.setText(text);
        }

        mTvDialogText.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Switches from spinner to bar and counts down 300000 ms (five minutes) in one-second ticks.
     */
    public void startTimer() {
        mPbCircle.setVisibility(View.GONE);
        mPbDialog.setVisibility(View.VISIBLE);
        downTimer = new CountDownTimer(300000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 125500 ms left gives 125 s, 2 min and 5 s, shown as 2:5 with no zero
                // padding.
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                changeText(receiveText + " " + minutes + ":" + (seconds - minutes * 60));
                // The bar shows remaining time, falling from 100 toward 0.
                int percent = getProcessPercent(millisUntilFinished, 300000);
                Log.d("Progress", "cu=" + percent);
                mPbDialog.setProgress(percent);
            }

            @Override
            public void onFinish() {
                // Without an SMS value the unable button becomes active, with a wrapper that
                // resets the views and calls the send listener; with one the dialog is dismissed.
                if (smsVariable == null) {
                    changeText(context.getResources().getString(R.string.unable_to_receive_sms));
                    mBtnUnableReceive.setEnabled(true);
                    mBtnUnableReceive.setBackgroundResource(R.drawable.button_large_login_focused);
                    mBtnUnableReceive.setTextColor(context.getResources().getColor(R.color.text_state_white_to_dark_change));
                    if (getSendSmsListener() != null) {
                        mBtnUnableReceive.setOnClickListener(getSendSmsListener());
                    }
                    mBtnClose.setEnabled(true);
                    mBtnClose.setOnClickListener(closeWindow);
                    mLlClose.setOnClickListener(closeWindow);
                } else {
                    dismiss();
                }
            }
        };
        downTimer.start();

    }

    /**
     * Calls dismiss one second later on the calling thread's Looper, leaving the error text
     * visible briefly.
     */
    private void customHandler() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                dismiss();
            }
        };

        handler.postDelayed(new Runnable() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 1000);
    }

    /**
     * Percent of start remaining, truncated by integer division: 150000 of 300000 gives 15000000 /
     * 300000 = 50.
     */
    public int getProcessPercent(long millisUntilFinished, long start) {

        long startStamp = start / 1000;
        long nowStamp = millisUntilFinished / 1000;

        long scaled = millisUntilFinished * 100;
        long res = scaled / start;

        return (int) (float) res;
    }

    /**
     * Acts only while the dialog is showing; stops the countdown, hides both progress views and
     * enables the unable button, with the error in bold.
     */
    public void showErrorResult(String text) {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                if (downTimer != null) {
                    downTimer.cancel();
                }

                mBtnUnableReceive.setEnabled(true);
                mPbCircle.setVisibility(View.GONE);
                mPbDialog.setVisibility(View.GONE);

                mTvDialogText.setText(text);
                mTvDialogText.setTypeface(null, Typeface.BOLD);
            }
        }
    }


    /**
     * A Blocked comment shows the expired text and closes, and a missing comment shows the server
     * error and closes. Any other comment changes nothing.
     */
    public void handleErrorMessage(GetDataResponse response) {
        String error = response.getParameter(im.sum.data_types.api.recovery.RecoveryResponse.Struct.COMMENT);
        if (error != null) {
            if (error.contentEquals("Blocked")) {
                showErrorResult(context.getString(R.string.sms_expired));
                customHandler();
            }
        } else {
            showErrorResult(context.getString(R.string.server_error));
            customHandler();
        }
    }

    public void handleErrorMessage(String text) {
        showErrorResult(text);
        customHandler();
    }

    /**
     * Returns a fresh wrapper on each call; setSendSmsListener must have been called before the
     * button is clicked, since the wrapper calls that listener directly.
     */
    public View.OnClickListener getSendSmsListener() {
        View.OnClickListener retLis = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogOnStart();
                sendSmsListener.onClick(v);
            }
        };
        return retLis;
    }

    public void setSendSmsListener(View.OnClickListener sendSmsListener) {
        this.sendSmsListener = sendSmsListener;
    }
}

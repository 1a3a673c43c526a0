/*
 * Wraps an AlertDialog that tracks the wait for a verification SMS. The constructor builds the
 * dialog with a spinning circle. startTimer swaps the circle for a progress bar and counts down
 * five minutes, updating the text every second. onReceive stops the count when a message arrives,
 * and dismiss closes everything. The caller's send progress bar and send icon are held so that
 * dismiss can hide the bar and show the icon again. startTimer must run before onReceive, and the
 * context must be an Activity because dismiss casts it.
 */
package im.sum.viewer.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.sum.utils.Log;

public class SmsRegDialog {
    private AlertDialog alertDialog;
    private Context context;
    private TextView mTvDialogTitle;
    private TextView mTvDialogText;
    private ProgressBar mPbDialog, pbSendSmsBar;
    private ProgressBar mPbCircle;
    private ImageView ivSendSmsIcon;
    private View mBtnUnableReceive;
    private ImageButton mBtnClose;
    private LinearLayout mLlClose;
    private Button mBtnLogin;
    private String receiveText;
    private int millisInFuture;
    private String smsVariable;
    private CountDownTimer downTimer;
    private BroadcastReceiver brGetSms;

    public SmsRegDialog(Context context, Button mBtnLogin, ProgressBar pbSendSmsBar, ImageView ivSendSmsIcon) {
        // The listener fields already exist at this point, since field initializers run before the
        // constructor body. The context field is assigned after this call, so createDialog works
        // only from its cntx argument.
        this.alertDialog = createDialog(context, dismissedDialogOnClickListener);
        this.receiveText = context.getResources().getString(R.string.sms_wait_receive_text);
        this.context = context;
        this.mBtnLogin = mBtnLogin;
        this.pbSendSmsBar = pbSendSmsBar;
        this.ivSendSmsIcon = ivSendSmsIcon;
    }

    private AlertDialog createDialog(Context cntx, View.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cntx, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater mInflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertDialogView = mInflater.inflate(R.layout.dialog_title, null);
        mTvDialogTitle = alertDialogView.findViewById(R.id.alertTitle);
        mTvDialogText = alertDialogView.findViewById(R.id.message);
        mPbDialog = alertDialogView.findViewById(R.id.pb_dialog);
        mPbCircle = alertDialogView.findViewById(R.id.pb_circle);
        mBtnUnableReceive = alertDialogView.findViewById(R.id.btnUnable);
        mBtnClose = alertDialogView.findViewById(R.id.btn_close);
        mLlClose = alertDialogView.findViewById(R.id.llDialog);

        // Starting state: the indeterminate circle is shown, the determinate bar stays in the
        // layout but is invisible until startTimer, and the unable-to-receive view is hidden.
        mBtnUnableReceive.setVisibility(View.GONE);
        mPbCircle.setVisibility(View.VISIBLE);
        mPbDialog.setVisibility(View.INVISIBLE);

        builder.setCustomTitle(alertDialogView);

        alertDialog = builder.create();
        // Taps outside the dialog do not end it; only the close button, the close row or the back
        // key do.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(setOnKeyListener);
        mBtnClose.setOnClickListener(closeWindow);
        mLlClose.setOnClickListener(closeWindow);
        // Reacts only to an uncanceled ACTION_UP of the back key, routing it through dismiss so
        // the timer stops and the send views are restored. Every other key event returns false and
        // gets default handling.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        dismiss();
                        return true;
                    }
                }
                return false;
            }
        });

        return alertDialog;
    }

    public void show() {
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    public void dismiss() {
        // Returns early while the activity is finishing or, from API 17 on where isDestroyed
        // exists, already destroyed. This keeps the dialog and views untouched after teardown.
        Activity activity = (Activity) this.context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        } else {
            if (activity.isFinishing()) {
                return;
            }
        }
        if (downTimer != null) {
            downTimer.cancel();
        }
        // The send views are restored and the receiver is unregistered only while the dialog is
        // actually showing, so a second dismiss does nothing beyond canceling the timer.
        if (alertDialog != null && alertDialog.isShowing() && context != null && this.ivSendSmsIcon != null && pbSendSmsBar != null) {
            alertDialog.dismiss();
            pbSendSmsBar.setVisibility(View.GONE);
            ivSendSmsIcon.setVisibility(View.VISIBLE);
            if (brGetSms != null) {
                context.unregisterReceiver(brGetSms);
            }
        }
    }

    /**
     * Null input is ignored. downTimer is used without a null check, so startTimer must have run
     * first. Canceling the timer means onFinish does not fire.
     */
    public void onReceive(final String s) {
        Log.d("SmsReceive", "receive");
        if (s != null) {
            smsVariable = s;
            downTimer.cancel();
            changeText(context.getResources().getString(R.string.sms_receive_text));
        }
    }

    public void changeText(String content) {
        if (alertDialog != null) {
            mTvDialogText.setText(content);
        }
        // Resets the typeface to normal, undoing the bold set by showResult.
        mTvDialogText.setTypeface(null, Typeface.NORMAL);
    }

    public void startTimer() {
        mPbCircle.setVisibility(View.GONE);
        mPbDialog.setVisibility(View.VISIBLE);
        millisInFuture = 300000;
        // 300000 ms is five minutes, with a tick once per second.
        downTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 125400 ms left gives 125 s, which is 2 minutes and 5 seconds. It is
                // shown as "2:5" after receiveText, with no zero padding.
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                String SmsRestTime = receiveText + " " + minutes + ":" + seconds;
                changeText(SmsRestTime);
                int percent = getProcessPercent(millisUntilFinished, millisInFuture);
                Log.d("Progress", "cu=" + percent);
                mPbDialog.setProgress(percent);
            }

            @Override
            public void onFinish() {
                // smsVariable is set only by onReceive, so null here means no message arrived
                // during the countdown.
                if (smsVariable == null) {
                    changeText(context.getResources().getString(R.string.sms_unable_received));
                    mBtnUnableReceive.setEnabled(true);
                    // A Handler built with no looper argument binds to the looper of the thread
                    // running onFinish. The runnable posted after 1500 ms sends it a message, and
                    // handling that message calls dismiss, so the unable-to-receive text stays
                    // visible for 1.5 s.
                    Handler h = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            SmsRegDialog.this.dismiss();
                        }
                    };

                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            h.sendEmptyMessage(0);
                        }
                    }, 1500);
                } else {
                    dismiss();
                }
            }
        };
        downTimer.start();
    }

    /**
     * Uses long arithmetic with whole-number division. For example, 150000 ms left of 300000 gives
     * 150000 * 100 / 300000 = 50, so the bar falls from 100 to 0 as time runs out.
     */
    public int getProcessPercent(long millisLeft, long millisTotal) {
        long maxSec = millisTotal / 1000;
        long currentSec = millisLeft / 1000;
        float result = (float) ((millisLeft * 100) / millisTotal);
        return (int) result;
    }

    public boolean isShowing() {
        // alertDialog is assigned in the constructor, so it is never null here.
        return alertDialog.isShowing();
    }

    public void showResult(String text) {
        // Acts only on an open dialog: it hides the circle and sets the text bold, which a later
        // changeText turns back to normal.
        if (alertDialog != null && alertDialog.isShowing()) {
            mPbCircle.setVisibility(View.GONE);
            mTvDialogText.setText(text);
            mTvDialogText.setTypeface(null, Typeface.BOLD);
        }
    }
    /***ON ClICK LISTENERS***/

    DialogInterface.OnKeyListener setOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return true;
        }
    };
    /**
     * Shared by the close button and the close row. It goes through dismiss, so the timer is
     * canceled and the send views are restored.
     */
    View.OnClickListener closeWindow = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };


    /**
     * Unlike dismiss, this closes the dialog directly, without canceling the timer, restoring the
     * send views or unregistering the receiver.
     */
    private View.OnClickListener dismissedDialogOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        }
    };
}

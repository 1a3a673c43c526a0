/*
 * Runs the phone step of sign-up: the user enters a number in international form, asks for a code
 * by SMS, and submits the code to be checked. Sending first asks the register connection whether
 * the number is already taken. Only a free number leads to an SMS request, while a taken one sends
 * the user back to the login screen. A "REGSMS" broadcast fills in the code and, if the SMS dialog
 * is open, moves on by itself. Text watchers enable each button only when its field holds enough
 * input, and a successful check opens the welcome screen with the number and code.
 */
package im.sum.viewer.login;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.sum.R;
import im.sum.apihandler.AbstractInvoker;
import im.sum.connections.AccountConnections;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.register.CheckSMSRequest;
import im.sum.data_types.api.register.CheckSMSResponse;
import im.sum.data_types.api.register.GetSMSRequest;
import im.sum.data_types.api.register.GetSMSResponse;
import im.sum.data_types.api.register.UExistRequest;
import im.sum.data_types.api.register.UExistResponse;
import im.sum.permissions.PermissionHelper;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.dialogs.SmsRegDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignPhoneFragment extends Fragment {
    private static final String TAG = SignPhoneFragment.class.getCanonicalName();

    /**
     * Last raw text delivered by the "REGSMS" broadcast; it is only ever assigned.
     */
    private String smsParam;

    private EditText etPhoneField;
    private Button btnSendSms;

    private EditText etSmsVerifyNumber;
    private Button btnSendRegData;
    private BroadcastReceiver brGetSmsContent;

    private ImageView ivSendSmsIcon;
    private ProgressBar pbSendSmsBar;
    private TextView mTvUnReceiveSms;

    private ImageView mOkImage;
    private ProgressBar mOkProgress;

    /**
     * Created by the first valid send and reused afterwards, so later sends reopen the same
     * dialog. Several network callbacks use it directly, so they rely on a send having created it
     * first.
     */
    private SmsRegDialog smsRegDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_phone, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etPhoneField = view.findViewById(R.id.et_phone_number);
        btnSendSms = view.findViewById(R.id.btn_send_sms);
        etSmsVerifyNumber = view.findViewById(R.id.et_sms_verify_number);
        btnSendRegData = view.findViewById(R.id.btn_send_reg_sms_to_server);
        ivSendSmsIcon = view.findViewById(R.id.iv_send_sms_icon);
        pbSendSmsBar = view.findViewById(R.id.pb_send_sms_bar);
        mTvUnReceiveSms = view.findViewById(R.id.sign_phone_sms_unreceive);

        etPhoneField.addTextChangedListener(phoneTextWatcher);
        etPhoneField.setOnTouchListener(etPhoneFieldLister);
        btnSendSms.setOnClickListener(sendSmsListener);
        btnSendRegData.setOnClickListener(verifyBtnListener);
        // The "didn't receive the SMS" text shares the send listener, so tapping it repeats the
        // whole existence check and SMS request.
        mTvUnReceiveSms.setOnClickListener(sendSmsListener);
        etSmsVerifyNumber.addTextChangedListener(smsVerifyWatcher);

        // Both buttons start disabled; the text watchers below turn them on as the fields are
        // filled.
        btnSendRegData.setEnabled(false);
        btnSendSms.setEnabled(false);

        // These views are looked up after the listeners are attached. verifyBtnListener's
        // callbacks check them for null before use.
        mOkProgress = view.findViewById(R.id.reg_phone_ok_progress);
        mOkImage = view.findViewById(R.id.reg_phone_ok);

        // Registered here and unregistered in onDestroyView, so the receiver lives as long as the
        // view.
        createGetSmsContentBReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both the register and auth connections are resumed each time the screen comes back to
        // the foreground. Every request on this screen goes through the register client of the
        // current account.
        SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().resume(AccountConnections.ConnectionType.REGISTER);
        SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().resume(AccountConnections.ConnectionType.AUTH);

        // Asks for phone-state permission with request code 1004. createPhoneDialog checks the
        // grant before reading the line number, so if it is refused the suggestion dialog is
        // simply never offered.
        PermissionHelper.getPermission(getActivity()
                , Manifest.permission.READ_PHONE_STATE
                , 1004);
    }

    // Fills in the verification code delivered by a "REGSMS" broadcast
    private void createGetSmsContentBReceiver() {
        brGetSmsContent = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a "message" extra are ignored.
                if (intent.getStringExtra("message") != null) {
                    smsParam = intent.getStringExtra("message");
                    // Newlines are stripped, so "12345\n" lands in the field as "12345". Setting
                    // the field triggers smsVerifyWatcher, which enables the verify button at 5 or
                    // more characters.
                    String smsCode = smsParam.replace("\n", "");
                    ivSendSmsIcon.setVisibility(View.VISIBLE);
                    pbSendSmsBar.setVisibility(View.GONE);
                    etSmsVerifyNumber.setText(smsCode);
                    btnSendSms.setEnabled(true);
                    btnSendSms.setClickable(true);
                    btnSendSms.setBackgroundResource(R.drawable.button_shape_green);
                    etPhoneField.setBackgroundResource(R.drawable.edittext_shape_white);
                    // Moves on to the welcome screen only while the SMS dialog is showing;
                    // otherwise the code just waits in the field for the user to submit it.
                    if (smsRegDialog != null && smsRegDialog.isShowing()) {
                        smsRegDialog.onReceive(smsCode);
                        smsRegDialog.dismiss();
                        startNextRegAcivity();
                    }
                }
            }
        };
        // From API 33 registered as not exported, so broadcasts from other apps do not reach it.
        IntentFilter intentFilter = new IntentFilter("REGSMS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(brGetSmsContent, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(brGetSmsContent, intentFilter);
        }
    }

    View.OnClickListener verifyBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the phone number, device ID and entered PIN. The PIN has at least 5
            // characters, because smsVerifyWatcher enables this button only then.
            CheckSMSRequest checkSMSRequest = new CheckSMSRequest();
            checkSMSRequest.setParameters(CheckSMSRequest.Struct.PHONE_NUMBER, etPhoneField.getText().toString());
            checkSMSRequest.setParameters(CheckSMSRequest.Struct.DEVICEUID, SUMApplication.app().getDeviceID());
            checkSMSRequest.setParameters(CheckSMSRequest.Struct.SMS_PIN, etSmsVerifyNumber.getText().toString());

            checkSMSRequest.setCallBack(new AbstractInvoker<CheckSMSResponse>() {
                @Override
                public void onSuccess(CheckSMSResponse message) {
                    Log.d(TAG, "CHECK SMS SUCCESS");

                    // The spinner is swapped back for the check mark before leaving for the
                    // welcome screen.
                    if (mOkImage != null && mOkProgress != null) {
                        mOkProgress.setVisibility(View.GONE);
                        mOkImage.setVisibility(View.VISIBLE);
                        startNextRegAcivity();
                    }
                }

                @Override
                public void onError(CheckSMSResponse message) {
                    Log.d(TAG, "CHECK SMS ERROR" + message.toString());

                    // The reply may arrive after the fragment has left its activity, and
                    // getResources needs an attached fragment, so in that case nothing is shown.
                    if (getActivity() != null) {
                        if (mOkImage != null && mOkProgress != null) {
                            mOkProgress.setVisibility(View.GONE);
                            mOkImage.setVisibility(View.VISIBLE);
                        }
                        // The server's COMMENT picks the message: "InvalidSMSPin" and "Blocked"
                        // get their own texts, any other value gets a generic error, and a missing
                        // comment gets a phone-check error.
                        String comment = message.getParameter(CheckSMSResponse.Struct.COMMENT);
                        if (comment != null) {
                            if (comment.contentEquals("InvalidSMSPin")) {
                                SToast.showFast(getResources().getString(R.string.invalid_sms_pin));
                            } else if (comment.equals("Blocked")) {
                                SToast.showFast(getResources().getString(R.string.blocked_phone));
                                Log.d(TAG, message.toString());
                            } else {
                                SToast.showFast(getResources().getString(R.string.error));
                                Log.d(TAG, message.toString());
                            }
                        } else {
                            SToast.showFast(getResources().getString(R.string.check_phone_error));
                        }
                    }
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage message) {
                    // On a timeout the same request is executed again on the register client, so
                    // each timeout sends it once more.
                    message.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
                }
            });

            Log.d(TAG, checkSMSRequest.toString());
            // The spinner is shown before the request is executed, so it stays visible until a
            // callback hides it.
            mOkProgress.setVisibility(View.VISIBLE);
            mOkImage.setVisibility(View.GONE);
            checkSMSRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
        }
    };

    TextWatcher smsVerifyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Length is read from the field rather than from s. Fewer than 5 characters grey out
            // and disable the verify button, and 5 or more enable it: "1234" disables, "12345"
            // enables.
            if (etSmsVerifyNumber.getText().toString().length() < 5) {
                ivSendSmsIcon.setVisibility(View.VISIBLE);
                pbSendSmsBar.setVisibility(View.GONE);
                etSmsVerifyNumber.setBackgroundResource(R.drawable.edittext_shape);
                btnSendRegData.setBackgroundResource(R.drawable.button_shape_grey_two);
                btnSendRegData.setEnabled(false);
                btnSendRegData.setClickable(false);
            } else {
                etSmsVerifyNumber.setBackgroundResource(R.drawable.edittext_shape_white);
                btnSendRegData.setBackgroundResource(R.drawable.button_shape_green_two);
                btnSendRegData.setEnabled(true);
                btnSendRegData.setClickable(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The send button is disabled only when the text is not a valid number and is also
            // longer than 11 characters. Shorter text, even a lone "+", enables it, and
            // "+1234567890123456" (16 digits) disables it. The click listener checks again with
            // isPhoneNumber.
            if (!isPhoneNumber(etPhoneField.getText().toString())
                    && etPhoneField.getText().toString().length() > 11) {
                etPhoneField.setBackgroundResource(R.drawable.edittext_shape);
                btnSendSms.setClickable(false);
                btnSendSms.setBackgroundResource(R.drawable.button_shape_grey);
                btnSendSms.setEnabled(false);
            } else {
                btnSendSms.setEnabled(true);
                btnSendSms.setClickable(true);
                btnSendSms.setBackgroundResource(R.drawable.button_shape_green);
                etPhoneField.setBackgroundResource(R.drawable.edittext_shape_white);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    View.OnTouchListener etPhoneFieldLister = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Checks for a dialog on finger lift, and returns false so the field still handles the
            // touch itself, such as focus and cursor placement.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                createPhoneDialog();
            }
            return false;
        }
    };

    private void createPhoneDialog() {
        Log.d(TAG, "createDialog");
        String mPhone = "";
        TelephonyManager tMgr = null;
        // The line number is read only when READ_PHONE_STATE is granted; otherwise mPhone stays ""
        // and no dialog is offered.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            mPhone = tMgr.getLine1Number();
        }
        // The suggestion dialog appears only when the field is empty and the device reports more
        // than 3 characters, such as "+15551234567". The keyboard is hidden first so it does not
        // sit over the dialog.
        if (mPhone != null && mPhone.length() > 3 && etPhoneField.getText().toString().length() < 1) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etPhoneField.getWindowToken(), 0);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            new DialogRegPhone(getActivity(), etPhoneField).show(ft, "");
        } else if (etPhoneField.getText().toString().length() < 1) {
            etPhoneField.setText("+");
            Selection.setSelection(etPhoneField.getText(), 1);
        }
    }

    View.OnClickListener sendSmsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // An invalid number only shows a toast. A valid one opens the SMS dialog before the
            // request is sent, so the later startTimer and changeDialogText calls find it showing.
            if (isPhoneNumber(etPhoneField.getText().toString())) {
                if (smsRegDialog == null) {
                    smsRegDialog = new SmsRegDialog(getActivity(), btnSendSms, pbSendSmsBar, ivSendSmsIcon);
                    smsRegDialog.show();
                    changeDialogText(SUMApplication.app().getResources().getString(R.string.reg_dialog_sms_text));
                } else if (!smsRegDialog.isShowing()) {
                    smsRegDialog.show();
                    changeDialogText(SUMApplication.app().getResources().getString(R.string.reg_dialog_sms_text));
                }
                // Runs even when the dialog was already showing, so repeated taps send repeated
                // requests.
                sendSmsRequest();
            } else {
                SToast.showFast(getString(R.string.enter_phone_number));
            }
        }
    };

    private void sendSmsRequest() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPhoneField.getWindowToken(), 0);
        // The number is checked again here; if it fails, only the field's background changes and
        // nothing is sent.
        if (isPhoneNumber(etPhoneField.getText().toString())) {
            ivSendSmsIcon.setVisibility(View.GONE);
            pbSendSmsBar.setVisibility(View.VISIBLE);
            UExistRequest uExistRequest = new UExistRequest();
            uExistRequest.setParameters(UExistRequest.Struct.LOGIN, etPhoneField.getText().toString());
            uExistRequest.setCallBack(new AbstractInvoker<UExistResponse>() {
                @Override
                public void onSuccess(final UExistResponse message) {
                    // The server returns EXIST as a string. Only "false" leads to the SMS request;
                    // any other value, while the fragment is attached, is treated as an already
                    // registered number.
                    if (message.getParameter(UExistResponse.Struct.EXIST).equals("false")) {
                        GetSMSRequest getSMSRequest = new GetSMSRequest();
                        // The dialog's countdown starts before the SMS request is sent, and only
                        // if the dialog is showing.
                        startTimer();
                        getSMSRequest.setParameters(GetSMSRequest.Struct.PHONE_NUMBER, etPhoneField.getText().toString());
                        getSMSRequest.setParameters(GetSMSRequest.Struct.DEVICEUID, SUMApplication.app().getDeviceID());
                        Log.d(TAG, "ID:" + SUMApplication.app().getDeviceID());
                        getSMSRequest.setCallBack(new AbstractInvoker<GetSMSResponse>() {
                            @Override
                            public void onSuccess(GetSMSResponse message) {
                                Log.d(TAG, "REGSMS SUCCESS");
                            }

                            @Override
                            public void onError(GetSMSResponse message) {
                                Log.d(TAG, "REGSMS ERROR" + message.toString());
                                // A failed SMS request closes the dialog and reports that the SMS
                                // can't be received, but only while the fragment is attached.
                                if (!isAdded()) return;
                                smsRegDialog.dismiss();
                                SToast.showFast(getString(R.string.sms_unable_received));
                            }
                        });
                        getSMSRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
                    } else if (isAdded()) {
                        ivSendSmsIcon.setVisibility(View.VISIBLE);
                        pbSendSmsBar.setVisibility(View.GONE);
                        smsRegDialog.showResult(getResources().getString(R.string.existsPhoneNumber));
                        // The handler is bound to the looper of the thread running this callback.
                        // Its message arrives 2000 later, leaving the result text in the dialog
                        // for that long before the user is sent to LoginActivity.
                        final Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // the user may have left the screen meanwhile
                                if (getActivity() == null) return;
                                smsRegDialog.dismiss();
                                SToast.showFast(getResources().getString(R.string.existsPhoneNumber));
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), LoginActivity.class);
                                intent.putExtra("SOURCES",  SignPhoneFragment.class.getSimpleName());
                                // SINGLE_TOP reuses a LoginActivity already on top of the task
                                // instead of creating another. "SOURCES" carries this class's
                                // simple name, and the current activity is finished after the
                                // start.
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                intent.putExtra("loadPhoneFragment", true);
                                startActivity(intent);
                                getActivity().finish();
                                Log.d("LoadFragment", "sended true");
                            }
                        };
                        // The Runnable only sends message 0, so its whole job is to delay
                        // handleMessage by 2000.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(0);
                            }
                        }, 2000);
                    }
                }

                @Override
                public void onError(UExistResponse message) {
                    if (!isAdded()) return;
                    ivSendSmsIcon.setVisibility(View.VISIBLE);
                    pbSendSmsBar.setVisibility(View.GONE);
                    // On an error the spinner is replaced by the icon, and the dialog shows a
                    // phone-check error and stays open.
                    smsRegDialog.showResult(getResources().getString(R.string.check_phone_error));
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage message) {
                    // As with the SMS check, a timeout executes the same existence check again.
                    message.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
                }
            });
            // Sets a waiting time of 5000 for the existence check; once it runs out,
            // onResponseTimeOut sends the request again.
            uExistRequest.setWaitingTime(5000);
            uExistRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
        } else {
            etPhoneField.setBackgroundResource(R.drawable.edittext_shape);
        }
    }

    /**
     * Passes the entered code as "smspin" and the number as "tel_number" to the welcome screen. It
     * does nothing once the fragment is detached, and it can be reached both from the broadcast
     * and from a successful check.
     */
    public void startNextRegAcivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), SignPhoneWelcomeActivity.class);
            intent.putExtra("smspin", etSmsVerifyNumber.getText().toString());
            intent.putExtra("tel_number", etPhoneField.getText().toString());
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters from the same activity that registered it in onViewCreated. onDestroyView
        // runs before the fragment detaches, so getActivity is still set here.
        if (brGetSmsContent != null) getActivity().unregisterReceiver(brGetSmsContent);
    }

    public boolean isPhoneNumber(final String phone) {
        // Requires exactly one leading "+" followed by 9 to 15 digits and nothing else.
        // "+123456789" matches, while "123456789", "+12345678" and "+1 23456789" do not. The
        // pattern is compiled again on every call.
        final Pattern stringPattern = Pattern.compile("^[+]{1}[0-9]{9,15}$");
        final Matcher matcher = stringPattern.matcher(phone);
        return matcher.matches();
    }

    private void changeDialogText(String str) {
        // Text is changed only on a dialog that is showing; otherwise the call has no effect.
        if (smsRegDialog != null && smsRegDialog.isShowing()) {
            smsRegDialog.changeText(str);
        }
    }

    private void startTimer() {
        if (smsRegDialog != null && smsRegDialog.isShowing()) {
            smsRegDialog.startTimer();
        }
    }

}

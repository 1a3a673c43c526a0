/*
 * Runs a phone-number sign-in screen inside a host login activity: the user types a number, and
 * the login button either resumes a stored session through an alternative login or asks the server
 * whether the account exists and then requests an SMS code. Once the code has six characters the
 * button switches to startRequest, which registers a freshly generated 64-character password
 * together with the code; authRequest then logs in with that password, and requestSecureParams
 * copies the account's security options before MainActivity opens. When the server public key is
 * not yet known, pendingStartParam or pendingAltParams hold the pending request, and the local
 * broadcast receiver sends it once the key appears. Every error path writes into the host
 * activity's informer icon and text, and the phone and SMS fields are the only views this fragment
 * inflates itself.
 */
package im.sum.viewer.login;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.common.base.Optional;
import com.safeum.android.R;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.callback.AuthInvoker;
import im.sum.chat.AutoLogin;
import im.sum.chat.MainActivity;
import im.sum.chat.Utils;
import im.sum.connections.AccountConnections;
import im.sum.controllers.ConnectionController;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.adaptors.EncryptHelper;
import im.sum.crypto.adaptors.Mode;
import im.sum.data_types.api.auth.ALTLoginRequest;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.auth.GetAuthRequest;
import im.sum.data_types.api.auth.GetAuthResponse;
import im.sum.data_types.api.auth.LoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.recovery.GetDataRequest;
import im.sum.data_types.api.recovery.GetDataResponse;
import im.sum.data_types.api.recovery.RecoveryResponse;
import im.sum.data_types.api.recovery.RecoveryStartRequest;
import im.sum.data_types.api.security.GetSecurityRequest;
import im.sum.data_types.api.security.GetSecurityResponse;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.permissions.PermissionHelper;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.custom.LoginButton;
import im.sum.viewer.dialogs.YesNoDialog;

import java.security.SecureRandom;
import java.util.Random;

/**
 * The host activity's layout must contain loginButton, scroll_container, iv_login_progress,
 * pb_login_progress, tv_informer and iv_informer, because onCreateView finds them through
 * getActivity() and later code uses them without null checks.
 */
public class PhoneAuthFragment extends Fragment {

    private final static String TAG = PhoneAuthFragment.class.getCanonicalName();

    /**
     * This button belongs to the host activity and is shared by both phases: its click listener is
     * swapped between loginListener (request an SMS or resume a session) and startListener (submit
     * the SMS code).
     */
    private LoginButton btnLogin;

    /**
     * A single helper is reused for every alternative login, and createAltLoginRequest overwrites
     * its plaintext, key and mode before each encryption, so the earlier values never carry over.
     */
    private EncryptHelper ecryptor = new EncryptHelper();

    private BroadcastReceiver brGetSms;
    private View mFragmentView;
    private TextView mTvNotReceveSms;
    private LinearLayout mLlSmsNotReceice;
    private EditText etTelephone;
    private EditText etSmsPin;
    private ImageView mIvLoginProgress;
    private CircularProgressView mPbLoginProgress;
    private ScrollView mScrollView;
    /**
     * Holds the SIM line number, read only when READ_PHONE_STATE is already granted while the view
     * is built; it stays null otherwise.
     */
    private String mPhoneNumber;
    private ImageView mIvInformer;
    private TextView mTvLoginInform;
    private AutoLogin autologin;
    /**
     * Shown when a recovery start fails without a server comment; its OK action runs OkListener,
     * which starts the whole login flow again.
     */
    private YesNoDialog confirmDialog;
    /**
     * Holds the phone number of a recovery start that is waiting for the server key. startListener
     * sets it, and success or a non-crypto failure clears it; a crypto error leaves it set so the
     * next broadcast resends the request.
     */
    private String pendingStartParam;
    private BroadcastReceiver brAltLogin;
    /**
     * Holds the phone and stored session of an alternative login. Every altLoginProcess call sets
     * it, and it is cleared on success or on a non-crypto failure, the same way as
     * pendingStartParam.
     */
    private Pair<String,String> pendingAltParams;

    /**
     * Attached only while the SMS fields are visible. Exactly six characters enable the button and
     * route it to startListener; any other length disables it and routes it back to loginListener.
     * For example, five digits keep it disabled, and the sixth digit arms submission.
     */
    TextWatcher etSmsTW = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (etSmsPin.getText().toString().length() != 6) {
                btnLogin.setEnabled(false);
                btnLogin.setBackgroundResource(R.drawable.button_large_login);
                btnLogin.setOnClickListener(loginListener);
            } else {
                btnLogin.setEnabled(true);
                btnLogin.setBackgroundResource(R.drawable.button_large_login_focused);
                btnLogin.setOnClickListener(startListener);
                // Switches the spinner back to the static icon so that a complete code shows the
                // ready state, even if an SMS request had left the spinner running.
                mDismissWaitingProcess();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Serves both the login button and the "didn't receive" link, so tapping the link restarts the
     * flow from the beginning and asks for a new SMS.
     */
    View.OnClickListener loginListener = (View v) -> {
        btnLogin.setLoginingProcess(true);

        // getActivity() is null once the fragment is detached, and in that case hiding the
        // keyboard is skipped while the login still starts.
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        loginingStart();
    };

    private TextWatcher etTelephoneTW = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Any edit to the number hides and clears the SMS field first, so a code can't be
            // submitted for a number other than the one it was requested for.
            mHideSmsElements();

            String telephone = etTelephone.getText().toString();

            // A single character that isn't "+" gets the prefix: typing 7 becomes "+7" with the
            // cursor at the end. The setText call runs this watcher again, but that pass sees two
            // characters, so it doesn't loop.
            if (telephone.length() == 1 && !telephone.equals("+")) {//Set + for first time;

                etTelephone.setText(("+").concat(telephone));
                etTelephone.setSelection(etTelephone.getText().length());
            }
            // Validates the text captured before any prefix was added. Longer than 11 means at
            // least 12 characters, so a "+" followed by 11 digits passes if Utils accepts it,
            // while "+" with 10 digits keeps the button disabled.
            if (Utils.isPhoneNumberValid(telephone) && telephone.length() > 11) {
                btnLogin.setClickable(true);
                btnLogin.setEnabled(true);
                btnLogin.setBackgroundResource(R.drawable.button_large_login_focused);
            } else {
                btnLogin.setClickable(false);
                btnLogin.setEnabled(false);
                btnLogin.setBackgroundResource(R.drawable.button_large_login);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Passed to YesNoDialog as its confirm action, so confirming the deprecated-token dialog
     * restarts the login.
     */
    public Runnable OkListener = () -> loginingStart();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On each local broadcast it reads the current account's server public key. A pending
        // recovery start takes priority over a pending alternative login, and if the key is still
        // absent nothing is sent and the pending value waits for the next broadcast.
        brAltLogin = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("AltLoginBroadcastReceiver", "received");
                Optional<String> key = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
                Log.d("PhoneAuth", "RECEIVED GET NEW NODE KEY pendingStartParam =[" + (pendingStartParam != null) + "] pendingAltParams =[" + (pendingAltParams != null) + "]");
                if(pendingStartParam != null) {
                    if (key.isPresent()) {
                        CryptoParameters param = new CryptoParameters();
                        param.setPublicJSONKey(key.get());
                        startRequest(pendingStartParam, param);
                    }
                } else if(pendingAltParams != null) {
                    Log.d("AltLoginBroadcastReceiver", "pendingAltParams != null");
                    if(key.isPresent()) {
                        Log.d("AltLoginBroadcastReceiver", "createAltLoginRequest");
                        createAltLoginRequest(pendingAltParams.first, pendingAltParams.second, key.get());
                    }
                }
            }
        };
        // The receiver is registered for the fragment's lifetime starting in onCreate, so a key
        // that arrives while the view is being built is still handled.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brAltLogin, new IntentFilter("penadingAltLogin"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(brAltLogin != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brAltLogin);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These lookups go to the host activity, not to the inflated view, so onCreateView
        // requires an attached activity.
        btnLogin = getActivity().findViewById(R.id.loginButton);
        mScrollView = getActivity().findViewById(R.id.scroll_container);
        mIvLoginProgress = getActivity().findViewById(R.id.iv_login_progress);
        mPbLoginProgress = getActivity().findViewById(R.id.pb_login_progress);

        mFragmentView = inflater.inflate(R.layout.login_auth_by_phone_form, null);
        etTelephone = mFragmentView.findViewById(R.id.et_telephone);
        etSmsPin = mFragmentView.findViewById(R.id.et_SMSPin);
        mLlSmsNotReceice = mFragmentView.findViewById(R.id.fragment_login_auth_reply);
        mTvNotReceveSms = mFragmentView.findViewById(R.id.tv_not_receve_sms);
        mTvLoginInform = getActivity().findViewById(R.id.tv_informer);
        mIvInformer = getActivity().findViewById(R.id.iv_informer);

        // The error views paint the informer red, so each new view starts again from the neutral
        // grey colour.
        mTvLoginInform.setTextColor(getResources().getColor(R.color.grey));

        confirmDialog = new YesNoDialog(getActivity(), getString(R.string.error_invalid_token), getString(R.string.token_deprecated), OkListener);

        // The permission result callback below does nothing, so a number granted only through this
        // prompt is not read until the view is built again.
        PermissionHelper.getPermission(getActivity(), Manifest.permission.READ_PHONE_STATE, 1004);

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneNumber = tMgr.getLine1Number();
        }
        etSmsPin.setCursorVisible(true);
        // The "didn't receive SMS" link runs the same listener as the button and requests a new
        // code.
        mTvNotReceveSms.setOnClickListener(loginListener);
        btnLogin.setOnClickListener(loginListener);
        autologin = AutoLogin.getInstance();
        // This runs on every layout pass. Whenever the configuration reports that a keyboard is
        // available, the screen scrolls to the login button; the isAdded check stops it from
        // touching the activity after detach.
        mFragmentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (isAdded()) {
                int keyboardHidden = getActivity().getResources().getConfiguration().keyboardHidden;
                if (keyboardHidden == android.content.res.Configuration.KEYBOARDHIDDEN_NO)
                    focusOnView();
            }
        });

        if (this.isAdded()) {
            // A number longer than four characters is prefilled with exactly one leading "+": any
            // "+" is stripped and then one is prepended, so both "15550100" and "+15550100" become
            // "+15550100". The watcher is attached after setText, so prefilling bypasses
            // validation and the button is enabled directly.
            if (this.mPhoneNumber != null && mPhoneNumber.length() > 4) {
                btnLogin.setClickable(true);
                btnLogin.setEnabled(true);
                btnLogin.setBackgroundResource(R.drawable.button_large_login_focused);
                this.etTelephone.setText(("+").concat(mPhoneNumber.replace("+", "")));
                this.etTelephone.addTextChangedListener(etTelephoneTW);
            } else {
                this.etTelephone.addTextChangedListener(etTelephoneTW);
            }
        }
        // Tapping an empty field inserts "+" and puts the cursor after it, so the user starts
        // typing digits right away.
        etTelephone.setOnClickListener((View v) -> {
                if (etTelephone.getText().toString().length() < 1) {
                    etTelephone.setText("+");
                    Selection.setSelection(etTelephone.getText(), 1);
                }
            }
        );

        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG + "LifeCircle", "onResume()");
        // Coming back to the screen re-enables the link and the button, which request handlers may
        // have left disabled.
        if (mTvNotReceveSms != null) {
            mTvNotReceveSms.setEnabled(true);
        }

        if (btnLogin != null) {
            btnLogin.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG + "LifeCircle", "onPause()");
    }

    /**
     * Does nothing when detached. Otherwise it clears the activity stack above MainActivity,
     * passes isPinEnabled from the status that setSecureParams stored, and finishes the host
     * activity so that Back doesn't return to login.
     */
    private void goToMainActivity() {
        if(getActivity() != null){
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isUniqLogin", true);
            Log.d("KEYS", "FLAG " + getCurrentAccount().isAppPinCodeStatus() + " is sended from phone auth");
            intent.putExtra("isPinEnabled", getCurrentAccount().isAppPinCodeStatus());
            startActivity(intent);
            getActivity().finish();
        }

    }

    /**
     * Picks the path: a session stored for this exact phone text leads to the alternative login,
     * and no session leads to the SMS recovery path. The lookup is skipped when AutoLogin holds
     * nothing, which leaves session null.
     */
    private void loginingStart() {
        mShowNotReceived();
        showWaitingProcess();
        String phone = etTelephone.getText().toString();
        String session = null;

        if (!autologin.isEmpty()) {
            session = autologin.getSession(phone);
        }
        btnLogin.setLoginingProcess(true);
        if (session == null) {
            Log.d(TAG, "recoveryRequest");
            recoveryRequest(phone);
        } else {
            Log.d(TAG, "createAltLoginRequest");
            btnLogin.setEnabled(false);
            altLoginProcess(phone, session);
        }
    }

    private void mShowNotReceived() {

        mTvNotReceveSms.setText(R.string.didntreveive);
        mTvNotReceveSms.setEnabled(true);
    }

    /**
     * Shows the spinner in place of the static login icon; mDismissWaitingProcess reverses this,
     * so exactly one of the two is visible.
     */
    private void showWaitingProcess() {
        mIvLoginProgress.setVisibility(View.GONE);
        mPbLoginProgress.setVisibility(View.VISIBLE);
    }

    private void mDismissWaitingProcess() {
        mIvLoginProgress.setVisibility(View.VISIBLE);
        mPbLoginProgress.setVisibility(View.GONE);
    }

    /**
     * Starts with a GetAuthRequest on the auth client that asks whether the login exists. If it
     * does, a GetDataRequest carrying the device ID and login goes to the register client, and its
     * success reveals the SMS fields. A missing account shows user_not_exists.
     */
    private void recoveryRequest(String phone) {
        Log.d(TAG, "recoveryRequest");
        btnLogin.setEnabled(false);
        btnLogin.setBackgroundResource(R.drawable.button_large_login);
        GetAuthRequest req = new GetAuthRequest();
        req.setParameters(GetAuthRequest.Struct.LOGIN, phone);

        AbstractInvoker<GetAuthResponse> callBack = new AbstractInvoker<GetAuthResponse>() {
            @Override
            public void onSuccess(GetAuthResponse response) {
                Log.d("PhoneUserExist", "USEREXIST SUCCESS:" + response.toString());
                Log.d(TAG, "USEREXIST SUCCESS:" + response.toString());
                if (response.hasExsist()) {
                    if (response.isExist()) {
                        Log.d("PhoneUserExist", "User is Exist");
                        // The data request is sent only while the fragment is still attached, so
                        // leaving the screen before the existence reply arrives sends no SMS
                        // request.
                        if(getActivity() != null && PhoneAuthFragment.this.isAdded()) {

                            btnLogin.setLoginingProcess(false);
                            Log.d("PhoneUserExist", "Activity is not null and fragment is added");

                            GetDataRequest recovery = new GetDataRequest();
                            recovery.setParameters(GetDataRequest.Struct.DEVICEUID, SUMApplication.app().getDeviceID());
                            recovery.setParameters(GetDataRequest.Struct.LOGIN, phone);

                            recovery.setCallBack(new AbstractInvoker<GetDataResponse>() {

                                @Override
                                public void onSuccess(GetDataResponse response) {
                                    Log.d(TAG, "Success:" + response.toString());
                                    if(getActivity() != null && PhoneAuthFragment.this.isAdded()) {
                                        btnLogin.setLoginingProcess(false);
                                        mShowSmsElements();
                                    }
                                }

                                @Override
                                public void onError(GetDataResponse response) {
                                    Log.d(TAG, "Error:" + response.toString());
                                    if(getActivity() != null && PhoneAuthFragment.this.isAdded()) {

                                        btnLogin.setLoginingProcess(false);
                                        handleErrorMessage(response);
                                        mHideSmsElements();
                                    }
                                }

                                @Override
                                public void onResponseTimeOut(AbstractJMessage message) {
                                    Log.d(TAG, "onResponseTimeOut:" + message.toString());
                                    Log.d("PhoneUserExist", "Recovery onResponseTimeOut sent");
                                    // A timeout resends the same data message on the register
                                    // client each time it occurs, with no count kept here.
                                    message.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
                                }
                            });
                            Log.d("PhoneUserExist", "Recovery request sent");
                            recovery.setWaitingTime(20_000L);
                            recovery.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
                        }
                    } else {
                        Log.d("PhoneUserExist", "User is not exist");
                        if(PhoneAuthFragment.this.isAdded()) {
                            btnLogin.setLoginingProcess(false);
                            handleErrorMessage(SUMApplication.app().getString(R.string.user_not_exists));
                            mHideSmsElements();
                            mDismissWaitingProcess();
                        }
                    }
                }
            }

            @Override
            public void onSynchronHandling(GetAuthResponse response) {
                Log.d("LoginProgressProblem", "403" + response);
                if (response.hasData()) {
                    Log.d("LoginProgressProblem", "405");
                    String id = response.getID();
                    RequestsExecutor.getInstance().addCallBack(id, req);
                }
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage message) {
                Log.d(TAG, "UserExist request onResponseTimeOut");
                Log.d("PhoneUserExist", "UserExist request onResponseTimeOut " + message.getID());
                // A timed-out existence check is resent on the auth client each time, just as the
                // data request is.
                message.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            }

            @Override
            public void onError(GetAuthResponse response) {
                Log.d("LoginProgressProblem", "441");
                Log.d("PhoneUserExist", "onError:[" + response.toString() + "]");
                if(getActivity() != null && PhoneAuthFragment.this.isAdded()) {

                    btnLogin.setLoginingProcess(false);
                    // A generic retry toast is shown and the screen returns to its first state:
                    // SMS fields hidden, static icon shown and the link text reset.
                    SToast.showFast(getResources().getString(R.string.error_try_one_more));
                    mHideSmsElements();
                    mDismissWaitingProcess();
                    mShowNotReceived();
                }
            }
        };

        // The callback is attached before execute so that no reply can arrive without a handler.
        req.setCallBack(callBack);
        Log.d("PhoneUserExist", "UserExist request sent " + req.getID());
        Log.d(TAG, "UserExist request");
        req.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());

    }

    /**
     * Switches the button label to recover with a leading space and attaches the six-character
     * watcher; nothing happens once the fragment is detached.
     */
    private void mShowSmsElements() {
        if (this.isAdded()) {
            mLlSmsNotReceice.setVisibility(View.VISIBLE);
            etSmsPin.setVisibility(View.VISIBLE);
            btnLogin.setText(" " + getString(R.string.recover));
            etSmsPin.addTextChangedListener(etSmsTW);
        }
    }

    private void mHideSmsElements() {
        if (this.isAdded()) {
            mLlSmsNotReceice.setVisibility(View.GONE);
            // The PIN is cleared while etSmsTW is still attached, so that watcher fires for the
            // empty text and disables the button. The telephone watcher then re-enables it if the
            // number is valid.
            etSmsPin.setText("");
            etSmsPin.setVisibility(View.GONE);
            btnLogin.setText(R.string.get_in);
            btnLogin.setOnClickListener(loginListener);
            etSmsPin.removeTextChangedListener(etSmsTW);
        }
    }

    /**
     * Logs in with the phone and the password that startRequest just registered. The background
     * success stores login and session in AutoLogin when auto-login is on, which lets
     * loginingStart take the session path next time. UI success moves on to the security options.
     */
    private void authRequest(String phone, String password) {
        AuthInvoker invoker = new AuthInvoker(phone, password) {
            @Override
            public void onSuccessLoginBackGround(LoginResponse loginResponse) {
                if (SUMApplication.isAutoLoginEnabled()) {
                    autologin.writeData(getCurrentAccount().getLogin(), getCurrentAccount().getSessionID());
                }
            }

            @Override
            public void onSuccessLogin(LoginResponse loginResponse) {
                if(getActivity() != null && PhoneAuthFragment.this.isAdded()) {
                    Log.d("PhoneAuth", "5. authRequest onSuccessLogin");
                    requestSecureParams();
                    Log.d("LoginProgressProblem", "435");
                    Log.d("Logining", "onSuccessLogin");
                }
            }

            @Override
            public void onErrorLogin(LoginResponse loginResponse) {
                Log.d("LoginProgressProblem", "443" + loginResponse.toString());
                Log.d("PhoneAuth", "5. authRequest onError");
                // Connection errors leave the UI unchanged, so the spinner and the disabled state
                // stay; any other error resets the screen and shows the mapped message.
                if (!loginResponse.isConnectionError()) {
                    btnLogin.setLoginingProcess(false);
                    mHideSmsElements();
                    handleErrorMessage(loginResponse);
                    btnLogin.setEnabled(true);
                    mDismissWaitingProcess();
                }
            }
        };
        Log.d("PhoneAuth", "4. authRequest sent:[" + phone + "]");
        btnLogin.setLoginingProcess(true);
        invoker.beginAuthentication();
    }


    /**
     * Sends the SMS code with a new 64-character password built from letters and digits, together
     * with the device UID and login, encrypted with the given key parameters. The password is
     * captured by the callback, so on success authRequest logs in with exactly the value the
     * server stored. Retries inside onError reuse this request and its password.
     */
    private void startRequest(String phone, CryptoParameters cryptoParameters) {
        RecoveryStartRequest request = new RecoveryStartRequest(cryptoParameters);
        String password = RandomGenerator.getSalt(64);
        request.setDeviceUID(SUMApplication.app().getDeviceID());
        request.setParameters("login", phone);
        request.setPassword(password);
        request.setParameters("smspin", etSmsPin.getText().toString());
        request.setCallBack(new AbstractInvoker<RecoveryResponse>() {

            // Starts at 3. The decrement runs on every error, even a non-connection one, because
            // it sits on the left of the && check.
            private int attempt = 3;

            @Override
            public void onSuccess(RecoveryResponse response) {
                pendingStartParam = null;
                Log.d("startRequest", response.toString());
                Log.d("PhoneAuth", "3. StartRequest Success");
                authRequest(phone, password);
            }

            @Override
            public void onError(RecoveryResponse response) {
                super.onError(response);
                Log.d("PhoneAuth", "3. StartRequest Error " + response.getComment());
                // Connection errors are traced from attempt 3: the first three errors resend (3→2,
                // 2→1, 1→0). The fourth makes attempt -1 and calls changeAddress, as does every
                // later one.
                if (attempt-- > 0 && response.isConnectionError()) {
                    request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
                } else if(attempt < 0 && response.isConnectionError()){
                    getCurrentAccount().connections.changeAddress(getCurrentAccount());
                } else {
                    // A crypto error goes through neither branch and leaves pendingStartParam set,
                    // so the next key broadcast resends the start with fresh parameters.
                    if (!response.isCryptoError()) { /* Ignoring */
                        pendingStartParam = null;
                        if (getActivity() != null && PhoneAuthFragment.this.isAdded()) {
                            btnLogin.setLoginingProcess(false);
                            btnLogin.setEnabled(true);

                            mTvNotReceveSms.setOnClickListener(loginListener);
                            mTvNotReceveSms.setEnabled(true);
                            // The dialog appears only when the server gave no comment, and
                            // handleErrorMessage still writes server_error to the informer in that
                            // case.
                            if (!response.isCommentPresent()) {
                                confirmDialog.show();
                            }

                            mDismissWaitingProcess();

                            handleErrorMessage(response);
                            Log.d("startRequest", response.toString());
                        }
                    }
                }
            }


            @Override
            public void onResponseTimeOut(AbstractJMessage message) {
                super.onResponseTimeOut(message);
                message.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
            }
        });
        Log.d("startRequest", request.toString());
        Log.d("PhoneAuth", "2. StartRequest sent");
        // The button stays disabled until a failure handler or onResume enables it again.
        btnLogin.setEnabled(false);
        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
    }

    @Override
    public void onDestroy() {
        mFragmentView.getViewTreeObserver().addOnGlobalLayoutListener(null);
        super.onDestroy();
        Log.d(TAG + "LifeCircle", "onDestroy()");
        if (brGetSms != null)
            getActivity().unregisterReceiver(brGetSms);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG + "LifeCircle", "onDetach()");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG + "LifeCircle", "onAttach()");
    }

    /**
     * Posting defers the scroll to a later pass of the main-thread queue, after layout, so
     * getBottom reflects the current position. The view scrolls to 20 pixels below the button.
     */
    private final void focusOnView() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (mScrollView != null) {
                    mScrollView.scrollTo(0, btnLogin.getBottom() + 20);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    }

    /**
     * Stores the number as pending before checking for the key. Without a key it only logs, and
     * the brAltLogin receiver sends startRequest once the key arrives.
     */
    private View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btnLogin.setLoginingProcess(true);
            v.setEnabled(false);
            showWaitingProcess();
            pendingStartParam = etTelephone.getText().toString();
            if(!getCurrentAccount().getServerPublicKey().isPresent()){
                Log.d("PhoneAuth", "1.No key wrote to pending params");
            } else {
                CryptoParameters param = new CryptoParameters();
                param.setPublicJSONKey(getCurrentAccount().getServerPublicKey().get());
                Log.d("PhoneAuth", "1.Key exists start request");
                startRequest(etTelephone.getText().toString(),param);
            }
        }
    };

    /**
     * The pair is stored before the key check, so when the key is missing the broadcast receiver
     * can still send the request later.
     */
    public void altLoginProcess(final String phone, final String session) {
        Optional<String> key = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
        pendingAltParams = new Pair<>(phone,session);
        if(key.isPresent()){
            createAltLoginRequest(phone, session, getCurrentAccount().getServerPublicKey().get());
        }
    }

    /**
     * Encrypts the stored session for the server key and sends it with the login on the auth
     * client. On success it marks the auth client connected, writes login and session to the
     * account, connects the contacts, messages and SIP clients, and then fetches the security
     * options.
     */
    public void createAltLoginRequest(String phone, String session, String key){
        ALTLoginRequest request = new ALTLoginRequest();
        request.setLogin(phone);
        ecryptor.plainText(session);
        ecryptor.publicECKey(key);
        ecryptor.mode(Mode.NON);
        request.setSession(ecryptor.encryptToJSON());

        request.setCallBack(new AbstractInvoker<ALTLoginResponse>() {
            // Follows the same count as startRequest: three resends on connection errors, then
            // changeAddress from the fourth connection error onward.
            private int attempt = 3;

            @Override
            public void onSuccess(ALTLoginResponse response) {
                ConnectionController.getInstance().onClientConnected("AuthClient");
                pendingAltParams = null;
                Log.d("ALTLOGIN", "altlogin " + response.isSuccess());
                mLoadSuccessAuth();
                getCurrentAccount().setLogin(phone);
                getCurrentAccount().setSessionID(session);
                getConnections().getContactsClient().connect();
                getConnections().getMessagesClient().connect();
                getConnections().getSipClient().connect();
                requestSecureParams();
                mDismissWaitingProcess();
            }

            @Override
            public void onError(ALTLoginResponse response) {
                if (attempt-- > 0 && response.isConnectionError()) {
                    request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                } else if(attempt < 0 && response.isConnectionError()){
                    getCurrentAccount().connections.changeAddress(getCurrentAccount());
                } else {
                    if (!response.isCryptoError()) { /* Ignoring */

                        pendingAltParams = null;
                        if (getActivity() != null && PhoneAuthFragment.this.isAdded()) {
                            btnLogin.setLoginingProcess(false);
                            btnLogin.setEnabled(true);

                            // The account's login and session are cleared, and a toast reports the
                            // session as deprecated. The session stored in AutoLogin is not
                            // changed here.
                            SUMApplication.app().getAccountManager().getCurrentAccount().setLogin(null);
                            SUMApplication.app().getAccountManager().getCurrentAccount().setSessionID(null);

                            SToast.showFast(SUMApplication.app().getString(R.string.session_depricated));

                            mDismissWaitingProcess();
                        }
                    }
                }
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage message) {
                message.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            }
        });

        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }

    /**
     * Static so that setSecureParams, which is also static, can reach the account.
     */
    private static Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    private AccountConnections getConnections() {
        return SUMApplication.app().getAccountManager().getCurrentAccount().getConnections();
    }

    /**
     * Copies the platform flags, xLogin, the ad flag and the three PINs onto the account. Each PIN
     * value is written only when its feature is enabled; otherwise only its status turns false and
     * any earlier value stays. goToMainActivity reads the access PIN status, so these setters must
     * run before it. SignPhoneWelcomeActivity copies them with this too.
     */
    static void setSecureParams(GetSecurityResponse response) {
                SecurityOption secureData = response.getSecureData();
                Log.d("requestSecureParams", "Success");
                Log.d("PhoneAuth", "7. SecureParams Success");

                // The eight platform flags are copied one for one from the security option.
                getCurrentAccount().setWEB(secureData.isWEB());

                getCurrentAccount().setBlackBerry(secureData.isBLB());

                getCurrentAccount().setWindows(secureData.isWIN());

                getCurrentAccount().setWindowsPhone(secureData.isWPH());

                getCurrentAccount().setMacOS(secureData.isMAC());

                getCurrentAccount().setIos(secureData.isIOS());

                getCurrentAccount().setAndroid(secureData.isAND());

                getCurrentAccount().setLinux(secureData.isLIN());

                // The policy flag is inverted: when isPolicyAutoDetectDisable is true, auto-detect
                // is set to false.
                getCurrentAccount().setAutoDetectEnabled(!secureData.isPolicyAutoDetectDisable());

                Log.d("PlatformSecurity", secureData.toString());

                getCurrentAccount().setxLogin(secureData.getxLogin());

                getCurrentAccount().setIsShowAdd(response.isShowAdd());

                // The access, fake and destroy PIN blocks follow the same pattern. Only the status
                // is always written; the PIN value is written only when its feature is enabled.
                if (secureData.isAccessPinEnable()) {
                    getCurrentAccount().setAppPinCode(secureData.getAccessPIN());
                    getCurrentAccount().setAppPinCodeStatus(true);
                } else {
                    getCurrentAccount().setAppPinCodeStatus(false);
                }
                if (secureData.isFakePinEnable()) {
                    getCurrentAccount().setAppFakePin(secureData.getFakePin());
                    getCurrentAccount().setAppFakePinStatus(true);
                } else {
                    getCurrentAccount().setAppFakePinStatus(false);
                }
                if (secureData.isDestroyPinEnable()) {
                    getCurrentAccount().setAppDestroyPin(secureData.getDestroyPIN());
                    getCurrentAccount().setAppDestroyPinStatus(true);
                } else {
                    getCurrentAccount().setAppDestroyPinStatus(false);
                }
    }

    /**
     * Fetches the security options on the auth client. On success it stores them and opens
     * MainActivity; an error only resets the button's progress state, and a timeout resends the
     * request.
     */
    private void requestSecureParams() {
        GetSecurityRequest request = new GetSecurityRequest();
        request.setCallBack(new AbstractInvoker<GetSecurityResponse>() {
            @Override
            public void onSuccess(GetSecurityResponse response) {
                setSecureParams(response);
                // Success doesn't check attachment here: mLoadSuccessAuth and goToMainActivity
                // each check for a detached fragment themselves.
                btnLogin.setLoginingProcess(true);
                mLoadSuccessAuth();
                mDismissWaitingProcess();
                goToMainActivity();
            }

            @Override
            public void onError(GetSecurityResponse response) {
                Log.d("requestSecureParams", "onError");
                Log.d("PhoneAuth", "7. SecureParams onError");
                if(getActivity() != null && PhoneAuthFragment.this.isAdded()) {
                    btnLogin.setLoginingProcess(false);
                }
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage message) {
                Log.d("requestSecureParams", "onResponseTimeOut");
                Log.d("PhoneAuth", "7. SecureParams onResponseTimeOut");
                message.execute(getCurrentAccount().getConnections().getAuthClient());
            }
        });
        Log.d("PhoneAuth", "6. SecureParams sent");
        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }


    /**
     * This and the following informer views share one pattern: a red access icon, red text and a
     * fixed resource string.
     */
    private void mLoadIncorectOSServiceFragment() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_invalid_os);
    }

    private void mLoadInvalidOSVersion() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_invalid_os_version);
    }

    private void mLoadInvalidDeviceData() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_invalid_device_data);
    }

    private void mLoadAccountDisabled() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_account_disabled);
    }

    private void mLoadIncorrectSms() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(getString(R.string.incorrect_sms));
    }

    /**
     * Returns early when detached, because it touches host views and resources. Otherwise it shows
     * access granted in orange and relabels the button as signing in.
     */
    private void mLoadSuccessAuth() {

        if(!this.isAdded() || this.isDetached() || getActivity() == null) return;

        mTvLoginInform.setText(R.string.access_granted);
        mIvInformer.setImageResource(R.drawable.icon_auth_access_orange_1080);
        mTvLoginInform.setTextColor(getResources().getColor(R.color.orange_dark));
        btnLogin.setText(R.string.signing_in);
        mIvLoginProgress.setVisibility(View.GONE);
        btnLogin.setBackgroundResource(R.drawable.button_state_login_orange);
    }

    /**
     * receiveTime is in milliseconds, and the label shows whole seconds left, truncated: 90,000 ms
     * left shows 90 and 1,500 ms shows 1. Each tick disables the inputs again, and onFinish
     * re-enables them. The activity layout must contain btn_multi and sign_up_button.
     */
    private void mBanDisplay(long receiveTime) {

        // Both buttons are looked up once, and the timer keeps its own references to them until it
        // finishes.
        final Button mBtnPhoneAuth = getActivity().findViewById(R.id.btn_multi);
        final Button mBtnSignIn = getActivity().findViewById(R.id.sign_up_button);

        String accessBlocked = getActivity().getResources().getString(R.string.ban_enter);
        new CountDownTimer(receiveTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTvLoginInform.setText(accessBlocked + (millisUntilFinished / 1000));
                mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
                mTvLoginInform.setTextColor(Color.RED);

                etTelephone.setEnabled(false);
                btnLogin.setEnabled(false);
                mBtnPhoneAuth.setEnabled(false);
                mBtnSignIn.setEnabled(false);
            }

            @Override
            public void onFinish() {
                mIvInformer.setImageResource(R.drawable.icon_auth_logpass_1080);
                btnLogin.setEnabled(true);
                etTelephone.setEnabled(true);
                mBtnPhoneAuth.setEnabled(true);
                mBtnSignIn.setEnabled(true);
            }
        }.start();
    }

    /**
     * The whole message is shown in upper case, so a comment such as Blocked shows as BLOCKED.
     */
    private void mLoadSomeErrorComment(String mMessage) {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(mMessage.toUpperCase());
    }

    /**
     * This function handle error response from recovery/start server request
     * and load some view
     *
     * @param response - response from server
     */

    private void handleErrorMessage(AbstractJMessage response) {
        if(!this.isAdded()) return;

        // Reads the server's comment parameter; its value picks the message shown below.
        String comment = response.getParameter("comment");

        mShowNotReceived();

        mDismissWaitingProcess();

        if (comment != null) {
            // Blocked shows sms_expired_inform, !CorrectSMSPin shows the incorrect-SMS message,
            // any other comment is shown as text, and a missing comment shows server_error.
            if (comment.equals("Blocked")) {
                mLoadSomeErrorComment(SUMApplication.app().getString(R.string.sms_expired_inform));
            } else if (comment.equals("!CorrectSMSPin")) {
                mLoadIncorrectSms();
            } else {
                mLoadSomeErrorComment(comment);
            }
        } else {
            mLoadSomeErrorComment(getString(R.string.server_error));
        }
    }

    /**
     * Maps login failure comments to informer views. Ban starts the countdown using the response's
     * ban time, while UnregisteredDevice and a missing comment show nothing.
     */
    private void handleErrorMessage(LoginResponse response) {

        if(!this.isAdded()) return;
        String comment = response.getParameter("comment");

        if (comment != null) {
            if (comment.contentEquals("InvalidOS")) {
                mLoadIncorectOSServiceFragment();
            } else if (comment.contentEquals("InvalidOSVersion") ||
                    comment.contentEquals("InvalidDeviceData") ||
                    comment.contentEquals("AccountDisabled")) {
                if (comment.contentEquals("InvalidOSVersion")) {
                    mLoadInvalidOSVersion();
                } else if (comment.contentEquals("InvalidDeviceData")) {
                    mLoadInvalidDeviceData();
                } else {
                    mLoadAccountDisabled();

                }
            } else if (comment.contentEquals("Ban")) {
                //     GET BAN TIME FROM MSG PARAMETERS
                mBanDisplay(response.getBanTime());

            } else if (!comment.contentEquals("UnregisteredDevice")) {
                // SOFTWAREVERSIONFAILED gets its own message; every other unknown comment is shown
                // upper-cased.
                if(comment.contentEquals("SOFTWAREVERSIONFAILED")){
                    mLoadInvalidVersion();
                } else {
                    mLoadSomeErrorComment(comment);
                }
            }
        }
    }

    private void mLoadInvalidVersion() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_invalid_version);
    }

    /**
     * A null message is ignored, and the informer keeps what it showed before.
     */
    private void handleErrorMessage(String message) {
        if (message != null) {
            mLoadSomeErrorComment(message);
        }
    }

    /**
     * Builds the passwords that startRequest registers.
     */
    static class RandomGenerator {

        // Used to generate account passwords, so it must be cryptographically strong
        private static Random r = new SecureRandom();
        private static char[] choices = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01234567890".toCharArray();

        /**
         * Each character is picked independently by index from choices, so getSalt(64) returns 64
         * characters and getSalt(0) returns an empty string. A negative length makes the
         * StringBuilder constructor throw.
         */
        public static String getSalt(int length) {
            StringBuilder s = new StringBuilder(length);
            for (int i = 0; i < length; i++)
                s.append(choices[r.nextInt(choices.length)]);
            return s.toString();
        }
    }
}

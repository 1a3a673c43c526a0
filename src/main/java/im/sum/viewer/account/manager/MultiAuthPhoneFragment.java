/*
 * Drives a phone-number login screen that either resumes a saved session or recovers the account
 * through an SMS pin. loginingStart is the entry point: with a session stored in AutoLogin for the
 * typed number it runs the alt-login path, which reuses or fetches the server public key, encrypts
 * the session and sends an ALTLoginRequest; otherwise it checks that the login exists, asks the
 * server to send an SMS and waits for a six-digit pin. After the pin is entered, startListener
 * obtains the server key, sends a RecoveryStartRequest carrying a freshly generated random
 * password, then logs in with that password through AuthInvoker. Both paths end in
 * requestSecurityParams, which copies the server's security options into the current Account and
 * opens MainActivity. The login button, scroll view, progress views and informer views belong to
 * the host activity, and the button's click listener is swapped between loginListener and
 * startListener as the pin state changes.
 */
package im.sum.viewer.account.manager;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.common.base.Optional;
import com.safeum.android.R;

import im.sum.apihandler.AbstractInvoker;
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
import im.sum.data_types.api.auth.LoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.recovery.GetDataRequest;
import im.sum.data_types.api.recovery.GetDataResponse;
import im.sum.data_types.api.recovery.RecoveryResponse;
import im.sum.data_types.api.recovery.RecoveryStartRequest;
import im.sum.data_types.api.register.UExistRequest;
import im.sum.data_types.api.register.UExistResponse;
import im.sum.data_types.api.security.GetKeyUniqueRequest;
import im.sum.data_types.api.security.GetKeyUniqueResponse;
import im.sum.data_types.api.security.GetSecurityRequest;
import im.sum.data_types.api.security.GetSecurityResponse;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.dialogs.SmsAuthDialog;
import im.sum.viewer.dialogs.YesNoDialog;

import java.security.SecureRandom;

/**
 * Keeps the phone form's own views alongside views handed in by the host activity; every network
 * callback below reads and changes these shared fields, usually after checking that the fragment
 * is still added.
 */
public class MultiAuthPhoneFragment extends Fragment {
    /**
     * Given to confirmDialog as its positive action, so confirming that dialog restarts the whole
     * flow from loginingStart.
     */
    public Runnable OkListener = () -> loginingStart();
    private static final String TAG = MultiAuthPhoneFragment.class.getCanonicalName();
    private Button btnLogin;
    private EditText etTelephone, etSmsPin;
    private LinearLayout mLlSmsNotReceice;
    private TextView mTvLoginInform;
    private TextView mTvNotReceveSms;
    private ImageView mIvInformer;
    /**
     * Store of saved login-to-session pairs; loginingStart reads it to choose the path, and
     * authRequest writes to it after a password login when auto-login is enabled.
     */
    private AutoLogin autologin;
    private View mFragmentView;
    private SmsAuthDialog smsAuthDialog;
    private YesNoDialog confirmDialog;
    private CircularProgressView mPbLoginProgress;
    private ImageView mIvLoginProgress;
    /**
     * A single instance serves every alt-login attempt; createAltLoginRequest sets the plain text,
     * key and mode on it before each encryptToJSON call.
     */
    private EncryptHelper ecryptor = new EncryptHelper();
    /**
     * Set only once UExistResponse confirms the login exists; startListener recovers this value,
     * not the current phone text, so editing the field after the SMS is requested does not change
     * which login is recovered.
     */
    private String loginField;
    private ScrollView mScrollView;
    /**
     * Created and registered by createSmsReceiver during onCreateView and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver brGetSms;

    /**
     * The button and progress views belong to the host activity; onCreateView replaces the
     * button's click listener, so from then on this fragment decides what a tap does.
     */
    public MultiAuthPhoneFragment(Button btnLogin,
                                  ScrollView mScrollView,
                                  ImageView mIvLoginProgress,
                                  CircularProgressView mPbLoginProgress) {
        this.btnLogin = btnLogin;
        this.mScrollView = mScrollView;
        this.mIvLoginProgress = mIvLoginProgress;
        this.mPbLoginProgress = mPbLoginProgress;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means layout params from the container are not applied to
        // the root view.
        mFragmentView = inflater.inflate(R.layout.login_auth_by_phone_form_multi, null);
        etTelephone = mFragmentView.findViewById(R.id.etTelephone);
        etSmsPin = mFragmentView.findViewById(R.id.etSmsPin);
        mLlSmsNotReceice = mFragmentView.findViewById(R.id.llSmsNotReceice);
        mTvNotReceveSms = mFragmentView.findViewById(R.id.tvNotReceveSms);
        // The informer text and icon are looked up on the activity rather than in this layout, so
        // every success or error message below appears in the host's shared area.
        mTvLoginInform = getActivity().findViewById(R.id.tv_informer);
        mIvInformer = getActivity().findViewById(R.id.iv_informer);
        smsAuthDialog = new SmsAuthDialog(getActivity(), btnLogin);
        // Shown by startRequest when a recovery fails without a server comment; its OK choice runs
        // OkListener.
        confirmDialog = new YesNoDialog(getActivity(), getString(R.string.error_invalid_token), getString(R.string.token_deprecated), OkListener);
        etSmsPin.setCursorVisible(true);
        mTvNotReceveSms.setOnClickListener(loginListener);
        btnLogin.setOnClickListener(loginListener);
        autologin = AutoLogin.getInstance();
        createSmsReceiver();
        // After each layout pass, if the configuration reports the keyboard as not hidden, scroll
        // so the login button stays in view above it.
        mFragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isAdded() && getActivity().getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_NO)
                    focusOnView();
            }
        });
        // From here on, every edit of the number decides whether the login button is usable.
        if (isAdded()) etTelephone.addTextChangedListener(etTelephoneTW);
        etTelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an empty field seeds it with "+" and puts the cursor after it (position
                // 1), so numbers are typed in international form.
                if (etTelephone.getText().toString().length() < 1) {
                    etTelephone.setText("+");
                    Selection.setSelection(etTelephone.getText(), 1);
                }
            }
        });
        return mFragmentView;
    }

    private void createSmsReceiver() {
        brGetSms = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast can still arrive after the fragment has lost its activity or views;
                // in that case it is ignored.
                if (getActivity() == null || etSmsPin == null || mTvNotReceveSms == null || btnLogin == null)
                    return;
                // The "message" extra holds the pin; newlines are stripped before it is placed in
                // etSmsPin, which also fires etSmsTW, and the button is then switched to
                // startListener so the next tap sends the recovery request.
                String message = intent.getStringExtra("message").replace("\n", "");
                etSmsPin.setText(message);
                mTvNotReceveSms.setEnabled(false);
                mTvNotReceveSms.setText(context.getString(R.string.sms_success_received));
                smsAuthDialog.onReceive(message);
                btnLogin.setOnClickListener(startListener);
                mDismissWaitingProcess();
            }
        };
        // Only broadcasts with the "REGSMS" action reach this receiver; from Android 13 on,
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent from inside the app.
        IntentFilter intentFilter = new IntentFilter("REGSMS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(brGetSms, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(brGetSms, intentFilter);
        }
    }

    /**
     * Posting to a Handler defers the scroll until the current layout work has finished, so
     * btnLogin.getBottom() reflects the new layout; the view scrolls 20 pixels past the button's
     * bottom edge.
     */
    private final void focusOnView() {
        new Handler().post(new Runnable() {
            public void run() {
                if (mScrollView != null)
                    mScrollView.scrollTo(0, btnLogin.getBottom() + 20);
            }
        });
    }

    /**
     * Counterpart of showWaitingProcess: hides the spinner and shows the static login icon again.
     */
    private void mDismissWaitingProcess() {
        mIvLoginProgress.setVisibility(View.VISIBLE);
        mPbLoginProgress.setVisibility(View.GONE);
    }

    /**
     * Re-enables the resend link and the button, which a pending request may have left disabled,
     * when the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        mTvNotReceveSms.setEnabled(true);
        btnLogin.setEnabled(true);
    }

    @Override
    public void onDestroy() {
        mFragmentView.getViewTreeObserver().addOnGlobalLayoutListener(null);
        super.onDestroy();
        // Removes the receiver registered in createSmsReceiver; it runs after super.onDestroy
        // while getActivity() is still used to unregister.
        getActivity().unregisterReceiver(brGetSms);
    }

    /**
     * Used by the button, the resend link and the SMS dialog; each tap restarts the whole flow
     * through loginingStart.
     */
    View.OnClickListener loginListener = v -> loginingStart();

    /**
     * Resets the resend link, shows the spinner and chooses a path for the typed login: a login
     * already in use by another account stops here with an error; otherwise a saved session
     * selects alt login and no session selects SMS recovery.
     */
    void loginingStart() {
        mShowNotReceiced();
        showWaitingProcess();
        String login = etTelephone.getText().toString();
        if (SUMApplication.app().getAccountManager().isAccountInUse(login)) {
            handleErrorMessage(getString(R.string.current_user_is_active));
            mDismissWaitingProcess();
            return;
        }
        String token;
        // getSession is only asked when the store holds something; a null result, like an empty
        // store, sends the flow to recoveryRequest.
        if (!autologin.isEmpty())
            token = autologin.getSession(login);
        else
            token = null;
        if (token == null) {
            Log.d(TAG, "recoveryRequest");
            recoveryRequest(login);
        } else {
            Log.d(TAG, "createAltLoginRequest");
            // The button stays disabled during alt login; the alt-login onError, or a failed
            // security request, turns it back on.
            btnLogin.setEnabled(false);
            altLoginProccess(login, token);
        }
    }


    private void showWaitingProcess() {
        mIvLoginProgress.setVisibility(View.GONE);
        mPbLoginProgress.setVisibility(View.VISIBLE);
    }




    /**
     * Opens the SMS dialog, shows the pin field and asks the register client whether the login
     * exists; only if it does is a GetDataRequest sent so the server delivers the SMS pin.
     */
    private void recoveryRequest(final String login) {
        Log.d(TAG, "recoveryRequest");
        smsAuthDialog.show();
        smsAuthDialog.setSendSmsListener(loginListener);
        btnLogin.setEnabled(false);
        mShowSmsElements();
        btnLogin.setBackgroundResource(R.drawable.button_large_login);
        AbstractJMessage request = new UExistRequest();
        request.setParameters(UExistRequest.Struct.LOGIN, login);
        request.setCallBack(new AbstractInvoker<UExistResponse>() {
            @Override
            public void onSuccess(UExistResponse uExistResponse) {
                super.onSuccess(uExistResponse);
                // The reply can arrive after the user has left the screen; nothing is touched
                // then.
                if (getActivity() == null || !isAdded()) return;
                if (uExistResponse.isExist()) {
                    // Remembered for startListener, which sends the recovery request for this
                    // login.
                    loginField = login;
                    AbstractJMessage message = new GetDataRequest();
                    smsAuthDialog.showErrorResult(SUMApplication.app().getResources().getString(R.string.login_exist_sending_recovery));
                    // The request carries the device id and the login; on success the dialog's
                    // timer starts while the SMS is awaited, and on error the pin elements are
                    // hidden again.
                    message.setParameters(GetDataRequest.Struct.DEVICEUID, SUMApplication.app().getDeviceID());
                    message.setParameters(GetDataRequest.Struct.LOGIN, login);
                    message.setCallBack(new AbstractInvoker<GetDataResponse>() {
                        @Override
                        public void onSuccess(GetDataResponse getDataResponse) {
                            if ((getActivity() == null) || (!isAdded()))
                                return;
                            Log.d(TAG, "Success:" + getDataResponse.toString());
                            smsAuthDialog.startTimer();
                        }

                        @Override
                        public void onError(GetDataResponse getDataResponse) {
                            Log.d(TAG, "Error:" + getDataResponse.toString());
                            if ((getActivity() == null) || (!isAdded()))
                                return;
                            smsAuthDialog.handleErrorMessage(getDataResponse);
                            handleErrorMessage(getDataResponse);
                            mHideSmsElements();
                        }
                    });
                    message.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
                } else {
                    smsAuthDialog.handleErrorMessage(getString(R.string.user_not_exists));
                    handleErrorMessage(getString(R.string.user_not_exists));
                    mHideSmsElements();
                    mDismissWaitingProcess();
                }
            }

            @Override
            public void onError(UExistResponse uExistResponse) {
                super.onError(uExistResponse);
                if (getActivity() == null || !isAdded() || isDetached())
                    return;
                SToast.showFast(getResources().getString(R.string.error_try_one_more));
                mHideSmsElements();
                mDismissWaitingProcess();
                mShowNotReceiced();
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage abstractJMessage) {
                // A timeout resends the same message on the register client with no retry limit.
                abstractJMessage.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
            }
        });
        Log.d(TAG, "UserExist request");
        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
    }

    /**
     * Shows the pin field and resend link and relabels the button; etSmsTW attached here is
     * removed again in mHideSmsElements.
     */
    private void mShowSmsElements() {  //Show Sms activate elements
        mLlSmsNotReceice.setVisibility(View.VISIBLE);
        etSmsPin.setVisibility(View.VISIBLE);
        btnLogin.setText(" " + getString(R.string.recover));
        etSmsPin.addTextChangedListener(etSmsTW);
    }

    /**
     * Sends the pin for loginPhone with a new 30-character random password; on success authRequest
     * logs in with that same generated value, so it never comes from user input.
     */
    private void startRequest(String loginPhone, CryptoParameters cryptoParameters) {
        RecoveryStartRequest request = new RecoveryStartRequest(cryptoParameters);
        String password = RandomGenerator.getSalt(30);
        request.setDeviceUID(SUMApplication.app().getDeviceID());
        request.setParameters("login", loginPhone);
        request.setPassword(password);
        // The pin is read at send time, so it is whatever etSmsPin holds when the button is
        // tapped.
        request.setParameters("smspin", etSmsPin.getText().toString());
        request.setCallBack(new AbstractInvoker<RecoveryResponse>() {
            @Override
            public void onSuccess(RecoveryResponse response) {
                Log.d("startRequest", response.toString());
                authRequest(loginPhone, password);
            }

            @Override
            public void onError(RecoveryResponse recoveryResponse) {
                super.onError(recoveryResponse);
                // On failure the button and resend link are made usable again and the resend link
                // is pointed back at loginListener so a new SMS can be requested.
                if (getActivity() == null || !isAdded()) return;
                btnLogin.setEnabled(true);
                mTvNotReceveSms.setOnClickListener(loginListener);
                mTvNotReceveSms.setEnabled(true);
                handleErrorMessage(recoveryResponse);
                Log.d("startRequest", recoveryResponse.toString());
                if (!recoveryResponse.isCommentPresent()) {
                    // Offer to start the login again
                    confirmDialog.show();
                }
                mDismissWaitingProcess();
            }
        });
        Log.d("startRequest", request.toString());
        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
    }

    /*---------- Login request ----------*/

    private void authRequest(final String login, final String password) {
        // AuthInvoker runs the login with the given credentials once beginAuthentication is called
        // and reports through the callbacks below.
        new AuthInvoker(login, password) {
            @Override
            public void onSuccessLogin(LoginResponse response) {
                Log.d("Logining", "onSuccessLogin");
                // Login is taken from the phone field's current text, while the session id comes
                // from the login response.
                SUMApplication.app().getAccountManager().getCurrentAccount().setLogin(etTelephone.getText().toString());
                SUMApplication.app().getAccountManager().getCurrentAccount().setSessionID(response.getSession());
                // Saving the session lets the next loginingStart for this number take the
                // alt-login path instead of asking for an SMS.
                if (SUMApplication.isAutoLoginEnabled())
                    autologin.writeData(etTelephone.getText().toString(), response.getSession());
                // false makes MainActivity start with isPinEnabled false on this path.
                requestSecurityParams(false);
            }

            @Override
            public void onErrorLogin(LoginResponse response) {
                // A refused login returns the form to its first step and re-enables the button.
                mDismissWaitingProcess();
                mHideSmsElements();
                handleErrorMessage(response);
                btnLogin.setEnabled(true);
                mDismissWaitingProcess();
            }

            @Override
            public void onSuccessLoginBackGround(LoginResponse response) {

            }
        }.beginAuthentication();
    }


    /**
     * Maps a recovery-side comment to the informer: "Blocked" shows the SMS-expired text,
     * "!CorrectSMSPin" shows the incorrect-SMS text, any other non-null comment changes nothing,
     * and no comment at all shows the generic server error.
     */
    private void handleErrorMessage(AbstractJMessage abstractJMessage) {
        String commentPath = "comment";
        String comment = abstractJMessage.getParameter(commentPath);
        mShowNotReceiced();
        mDismissWaitingProcess();
        if (comment != null) { //show error message.
            if (comment.equals("Blocked")) {
                mLoadSomeErrorComment(getString(R.string.sms_expired_inform));
            } else if (comment.equals("!CorrectSMSPin")) {
                mLoadIncorrectSms(); //show info "incorrect SMS"
            }
        } else {
            mLoadSomeErrorComment(getString(R.string.server_error));
        }
    }

    /**
     * Returns early when detached, since getResources() needs an attached fragment.
     */
    void mLoadSuccessAuth() {
        if (!isAdded() || getActivity() == null) return;
        mTvLoginInform.setText(R.string.access_granted);
        mIvInformer.setImageResource(R.drawable.icon_auth_access_orange_1080);
        mTvLoginInform.setTextColor(getResources().getColor(R.color.orange_dark));
        btnLogin.setText(R.string.signing_in);
        mIvLoginProgress.setVisibility(View.GONE);
        btnLogin.setBackgroundResource(R.drawable.button_state_login_orange);
    }

    /**
     * Undoes mShowSmsElements and restores loginListener, so the next tap starts from
     * loginingStart again.
     */
    private void mHideSmsElements() {                  //Hide Sms activate elements
        mLlSmsNotReceice.setVisibility(View.GONE);
        etSmsPin.setVisibility(View.GONE);
        btnLogin.setText(R.string.get_in);
        btnLogin.setOnClickListener(loginListener);
        etSmsPin.removeTextChangedListener(etSmsTW);
    }

    /**
     * Chosen over the AbstractJMessage overload whenever the static type is LoginResponse; known
     * comments get their own message, "UnregisteredDevice" changes nothing, any other comment is
     * shown as given, and a null comment shows nothing.
     */
    private void handleErrorMessage(LoginResponse loginResponse) {
        String commentParameter = "comment";
        String comment = loginResponse.getParameter(commentParameter);

        if (comment != null) { //show error message from the server comment.
            if (comment.contentEquals("InvalidOS")) {
                mLoadIncorectOSServiceFragment(); // show info about incorrect OS service.

            } else if (comment.contentEquals("InvalidOSVersion")) {
                mLoadInvalidOSVersion();

            } else if (comment.contentEquals("InvalidDeviceData")) {
                mLoadInvalidDeviceData();

            } else if (comment.contentEquals("AccountDisabled")) {
                mLoadAccountDisabled();

            } else if (comment.contentEquals("Ban")) {
                // The ban time from the response is passed on as milliseconds to the countdown in
                // mBanDisplay.
                mBanDisplay(loginResponse.getBanTime());

            } else if (comment.contentEquals("UnregisteredDevice")) {
                // nothing is shown for an unregistered device
            } else if (comment.contentEquals("SOFTWAREVERSIONFAILED")) {
                mLoadInvalidVersion();
            } else {
                mLoadSomeErrorComment(comment);
            }
        }
    }


    /**
     * Resets the resend link to its default text and makes it tappable.
     */
    private void mShowNotReceiced() {
        mTvNotReceveSms.setText(R.string.didntreveive);
        mTvNotReceveSms.setEnabled(true);
    }

    /**
     * The text is upper-cased, so a server comment such as "Wrong data" appears as "WRONG DATA".
     */
    void mLoadSomeErrorComment(String comment) {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(comment.toUpperCase());
    }

    void mLoadIncorrectSms() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(getString(R.string.incorrect_sms));
    }

    private Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    void mLoadIncorectOSServiceFragment() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_invalid_os);
    }

    void mLoadInvalidOSVersion() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_invalid_os_version);
    }

    void mLoadInvalidDeviceData() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_invalid_device_data);
    }

    void mLoadAccountDisabled() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_account_disabled);
    }

    /**
     * The two other buttons are looked up on the activity; every tick disables them, the phone
     * field and the login button, and onFinish enables them again.
     */
    void mBanDisplay(long banTime) {
        Button mBtnPhoneAuth = getActivity().findViewById(R.id.btn_multi);
        Button mBtnSignIn = getActivity().findViewById(R.id.sign_up_button);

        String ban_message = getActivity().getResources().getString(R.string.ban_enter);
        // banTime is in milliseconds with one tick per second; for 65000 the first tick shows the
        // ban text followed by about 65, and the number then falls by roughly one each second
        // until onFinish.
        CountDownTimer mCountDownTimer = new CountDownTimer(banTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTvLoginInform.setText(ban_message + millisUntilFinished / 1000);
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

    void mLoadInvalidVersion() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_invalid_version);
    }

    /*----------- ALT LOGIN ------------*/

    public void altLoginProccess(final String login, final String session) {
        // A server key already cached on the account is used at once; otherwise it is fetched from
        // the auth client and cached before the alt login is sent.
        Optional<String> serverPublicKey = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
        if (serverPublicKey.isPresent()) {
            createAltLoginRequest(login, session, serverPublicKey.get());
        } else {
            GetKeyUniqueRequest request = new GetKeyUniqueRequest();
            request.setDeviceUID(SUMApplication.app().getDeviceID());
            request.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {
                private int attempts = 5;

                @Override
                public void onBackground(GetKeyUniqueResponse response) {
                    // Caching the key here lets later alt-login and recovery attempts skip this
                    // fetch.
                    if (response.isSuccess()) {
                        SUMApplication.app().getAccountManager().getCurrentAccount().setServerPublicKey(response.getKey());
                        createAltLoginRequest(login, session, response.getKey());
                    }
                }

                @Override
                public void onError(GetKeyUniqueResponse response) {
                    // Errors are routed through the timeout handler, so they share the same
                    // attempt budget as timeouts.
                    onResponseTimeOut(request);
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    // Post-decrement: counts 5, 4, 3, 2 and 1 resend, so a key request goes out at
                    // most six times before giving up. An onError is counted here as well.
                    if (attempts-- > 0) {
                        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                    } else {
                        onAltLoginTimeOut(request);
                    }
                }
            });
            request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
        }
    }

    /**
     * After the last key timeout or refusal only the balance client is reconnected; the alt login
     * is not tried again.
     */
    private void onAltLoginTimeOut(AbstractJMessage request) {
        Log.d(TAG, "onAltLoginTimeOut " + request);
        SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getBalanceClient().connect();
    }

    /**
     * The login is sent as is, while the session is encrypted with the server's EC public key in
     * mode NON and attached as JSON.
     */
    public void createAltLoginRequest(String login, String session, String key) {
        ALTLoginRequest altLoginRequest = new ALTLoginRequest();
        altLoginRequest.setLogin(login);
        ecryptor.plainText(session);
        ecryptor.publicECKey(key);
        ecryptor.mode(Mode.NON);
        altLoginRequest.setSession(ecryptor.encryptToJSON());
        altLoginRequest.setCallBack(new AbstractInvoker<ALTLoginResponse>() {
            @Override
            public void onSuccess(ALTLoginResponse altLoginResponse) {
                // On success the auth client is reported as connected, the login and plain session
                // are stored on the account, and the contacts, messages and SIP clients are
                // connected before security options are requested.
                ConnectionController.getInstance().onClientConnected("AuthClient");
                Log.d("ALTLOGIN", "altlogin " + altLoginResponse.isSuccess());
                getCurrentAccount().setLogin(login);
                getCurrentAccount().setSessionID(session);
                mLoadSuccessAuth();
                mDismissWaitingProcess();
                getConnections().getContactsClient().connect();
                getConnections().getMessagesClient().connect();
                getConnections().getSipClient().connect();
                // true lets the access-pin setting from the server decide whether MainActivity
                // asks for a pin.
                requestSecurityParams(true);
            }

            @Override
            public void onError(ALTLoginResponse altLoginResponse) {
                // A rejected session clears the account's login and session id, while the
                // AutoLogin entry itself is left as it was.
                SUMApplication.app().getAccountManager().getCurrentAccount().setLogin(null);
                SUMApplication.app().getAccountManager().getCurrentAccount().setSessionID(null);
                SToast.showFast(SUMApplication.app().getString(R.string.session_depricated));
                btnLogin.setEnabled(true);
                mDismissWaitingProcess();
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                // Alt-login timeouts are resent on the auth client with no limit.
                request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            }
        });
        altLoginRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }

    private AccountConnections getConnections() {
        return SUMApplication.app().getAccountManager().getCurrentAccount().getConnections();
    }

    // Retrieves the security parameters after logging in and opens the main screen
    private void requestSecurityParams(boolean isPinCheck) {
        // Sent on the auth client once a login, by either path, has succeeded.
        AbstractJMessage message = new GetSecurityRequest();
        message.setCallBack(new AbstractInvoker<GetSecurityResponse>() {

            @Override
            public void onSuccess(GetSecurityResponse response) {
                SecurityOption options = response.getSecureData();
                Log.d("requestSecurityParams", "Success");
                // Per-platform flags are copied one to one from the server options to the account.
                getCurrentAccount().setWEB(options.isWEB());
                getCurrentAccount().setBlackBerry(options.isBLB());
                getCurrentAccount().setWindows(options.isWIN());
                getCurrentAccount().setWindowsPhone(options.isWPH());
                getCurrentAccount().setMacOS(options.isMAC());
                getCurrentAccount().setIos(options.isIOS());
                getCurrentAccount().setAndroid(options.isAND());
                getCurrentAccount().setLinux(options.isLIN());
                // The server sends a disable flag, so it is stored inverted as auto-detect
                // enabled.
                getCurrentAccount().setAutoDetectEnabled(!options.isPolicyAutoDetectDisable());
                Log.d("PlatformSecurity", options.toString());
                getCurrentAccount().setxLogin(options.getxLogin());
                getCurrentAccount().setIsShowAdd(response.isShowAdd());
                // Each pin type follows the same rule: when enabled its value and a true status
                // are stored; when disabled only the status is set to false and any earlier value
                // is not touched.
                if (options.isAccessPinEnable()) {
                    getCurrentAccount().setAppPinCode(options.getAccessPIN());
                    getCurrentAccount().setAppPinCodeStatus(true);
                } else {
                    getCurrentAccount().setAppPinCodeStatus(false);
                }
                if (options.isFakePinEnable()) {
                    getCurrentAccount().setAppFakePin(options.getFakePin());
                    getCurrentAccount().setAppFakePinStatus(true);
                } else {
                    getCurrentAccount().setAppFakePinStatus(false);
                }
                if (options.isDestroyPinEnable()) {
                    getCurrentAccount().setAppDestroyPin(options.getDestroyPIN());
                    getCurrentAccount().setAppDestroyPinStatus(true);
                } else {
                    getCurrentAccount().setAppDestroyPinStatus(false);
                }
                // Without an activity the options are still saved but no screen is opened.
                if (getActivity() != null) {
                    Log.d("requestSecurityParams", "Activity is not null");
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // isPinEnabled can only be true after alt login with an access pin; the SMS
                    // recovery path always passes false.
                    if (isPinCheck) {
                        intent.putExtra("isPinEnabled", options.isAccessPinEnable());
                    } else {
                        intent.putExtra("isPinEnabled", false);
                    }
                    intent.putExtra("isUniqLogin", false);
                    // CLEAR_TOP together with finish() removes the login screen so back navigation
                    // does not return to it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("autologin", true);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    Log.d("requestSecurityParams", "Activity is null");
                }
            }

            @Override
            public void onError(GetSecurityResponse response) {
                Log.d("requestSecurityParams", "onError");
                if (getActivity() == null || !isAdded()) return;
                // The String overload only shows a message when one is given.
                handleErrorMessage(getString(R.string.server_error));
                mDismissWaitingProcess();
                btnLogin.setEnabled(true);
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                Log.d("requestSecurityParams", "onResponseTimeOut");
                // Timeouts are resent on the auth client with no limit.
                request.execute(getCurrentAccount().getConnections().getAuthClient());
            }
        });
        message.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }

    /**
     * Any edit of the number resets the button to loginListener, so changing the number after a
     * pin has arrived goes back to step one.
     */
    TextWatcher etTelephoneTW = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            btnLogin.setOnClickListener(loginListener);
            // Besides the validity check the text needs more than 11 characters: "+12345678901"
            // (12 characters) can enable the button, while "+1234567890" (11) always disables it.
            if (Utils.isPhoneNumberValid(etTelephone.getText().toString()) && etTelephone.getText().toString().length() > 11) {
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
     * The button is enabled and set to startListener only while the pin field holds exactly six
     * characters; "12345" or "1234567" disable it and point it back at loginListener.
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
                mDismissWaitingProcess();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Disables the tapped view to prevent a second tap while the request is in flight; the
     * recovery request needs the server public key, taken from the account when cached or fetched
     * from the auth client otherwise.
     */
    View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setEnabled(false);
            showWaitingProcess();
            Optional<String> serverKey = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
            if (serverKey.isPresent()) {
                CryptoParameters cryptoParameters = new CryptoParameters();
                cryptoParameters.setPublicJSONKey(serverKey.get());
                startRequest(loginField, cryptoParameters);
            } else {
                final GetKeyUniqueRequest request = new GetKeyUniqueRequest();
                request.setDeviceUID(SUMApplication.app().getDeviceID());
                request.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {
                    @Override
                    public void onSuccess(GetKeyUniqueResponse response) {
                        CryptoParameters cryptoParameters = new CryptoParameters();
                        cryptoParameters.setPublicJSONKey(response.getKey());
                        startRequest(loginField, cryptoParameters);
                    }

                    // A failed key fetch shows the error and re-enables the tapped view so the
                    // user can try again.
                    @Override
                    public void onError(GetKeyUniqueResponse response) {
                        handleErrorMessage(response);
                        v.setEnabled(true);
                    }

                    @Override
                    public void onResponseTimeOut(AbstractJMessage request) {
                        // Key-fetch timeouts here are resent with no attempt limit.
                        request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                    }
                });
                request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            }
        }
    };

    /**
     * Produces random strings drawn from a fixed alphanumeric set using a single shared
     * SecureRandom.
     */
    static class RandomGenerator {
        static SecureRandom r = new SecureRandom();
        static char[] choices = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01234567890".toCharArray();

        /**
         * Each of the n characters is an independent pick from choices, so getSalt(30) returns 30
         * characters and n of 0 returns an empty string.
         */
        public static String getSalt(int n) {
            StringBuilder builder = new StringBuilder(n);
            for (int i = 0; i < n; i++) {
                builder.append(choices[r.nextInt(choices.length)]);
            }
            return builder.toString();
        }
    }


    /**
     * Used for locally built messages; a null comment leaves the informer unchanged.
     */
    private void handleErrorMessage(String comment) {
        if (comment != null) {
            mLoadSomeErrorComment(comment);
        }
    }
}

/*
 * Drives the login-and-password sign-in screen, and also signs in automatically from a saved
 * session. Manual sign-in runs in stages. A format check and a server existence check on the login
 * set isLoginExist. An AuthInvoker then authenticates with login and password. A security-settings
 * request then fills the current Account and opens MainActivity. Automatic sign-in skips the
 * password: checkAutoLogin picks a saved login and session, and createAltLoginRequest sends the
 * session encrypted with the server's public key. If that key is not yet known, the login and
 * session wait in pendingAltParams until a local broadcast arrives. The listeners, the server
 * callbacks and the ban countdown all update the same views and the two flags isLoginExist and
 * isSessionValid.
 */
package im.sum.viewer.login;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.common.base.Optional;
import com.safeum.android.R;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.callback.AuthInvoker;
import im.sum.chat.AutoLogin;
import im.sum.chat.BaseActivity;
import im.sum.chat.LoginUtils;
import im.sum.chat.MainActivity;
import im.sum.connections.AuthClient;
import im.sum.controllers.ConnectionController;
import im.sum.crypto.adaptors.EncryptHelper;
import im.sum.crypto.adaptors.Mode;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.api.auth.ALTLoginRequest;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.auth.GetAuthRequest;
import im.sum.data_types.api.auth.GetAuthResponse;
import im.sum.data_types.api.auth.LoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.GetSecurityRequest;
import im.sum.data_types.api.security.GetSecurityResponse;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.permissions.PermissionHelper;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.utils.Timer;
import im.sum.viewer.SToast;
import im.sum.viewer.custom.LoginButton;
import im.sum.viewer.dialogs.DebugDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginAuthFragment extends Fragment {

    /**
     * Stopwatch started when manual authentication begins; its readings are only written to the
     * log.
     */
    final Timer timer = new Timer();
    /**
     * Returning true consumes the touch, so the container scrolls only while the fragment is
     * attached and the screen is in landscape; in portrait every touch is swallowed.
     */
    View.OnTouchListener onScrollTouchListener = (v, event) -> !(isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

    // design
    private CircularProgressView mPbLogin;
    private CircularProgressView mPbPassword;
    private CircularProgressView mPbLoginBtn;

    private ImageView mIvLoginChecker;
    private ImageView mIvLoginBtn;
    private ImageView mIvPasswordChecker;
    private ImageView mIvInformer;

    private EditText mEtLogin;
    private EditText mEtPassword;
    private TextView mTvLoginInform;
    private LoginButton btnLogin;

    private ScrollView mScroll;

    private String TAG;
    private SUMApplication app;
    private EncryptHelper ecryptor;
    /**
     * Set only by mLoadSuccessAuth and cleared by a wrong password; together with isLoginExist it
     * decides how invalidateCheckButton draws the button.
     */
    private boolean isSessionValid;
    /**
     * True only after the server has confirmed that the typed login exists. Every edit of the
     * login field clears it, so the password field keeps sending focus back until the login is
     * confirmed again.
     */
    private boolean isLoginExist;

    /**
     * Ban countdown; kept in a field so that a new ban and onDestroyView can cancel it.
     */
    private CountDownTimer downTimer;
    /**
     * Login and session of an automatic sign-in that has not finished yet. The broadcast receiver
     * uses them to retry once the server key is available. They are cleared on success or on a
     * final error; a crypto error keeps them.
     */
    private Pair<String, String> pendingAltParams;

    /**
     * Listens for the local "penadingAltLogin" broadcast; the action string has to match the
     * sender's spelling exactly.
     */
    private BroadcastReceiver brAltLogin;

    /**
     * Captures the application singleton and one EncryptHelper, which every automatic-login
     * request of this fragment reuses.
     */
    public LoginAuthFragment() {
        TAG = LoginAuthFragment.class.getCanonicalName();
        app = SUMApplication.app();
        ecryptor = new EncryptHelper();
    }

    /**
     * Returning false leaves the default Next behaviour in place, so focus still moves on after
     * the login check starts.
     */
    TextView.OnEditorActionListener loginActionListener = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            loginCheckField();
        }
        return false;
    };

    /**
     * The activity's main button runs the full field validation, not just the login check.
     */
    View.OnClickListener loginOnClickListenr = v -> verifyAuthFields();

    /**
     * Any change to the login invalidates an earlier server confirmation, so the valid mark is
     * hidden and the existence check has to run again.
     */
    TextWatcher loginWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mIvLoginChecker.setVisibility(View.GONE);
            isLoginExist = false;

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Keeps the password field unusable until the login is confirmed. On focus it first waits for
     * a running check, then rejects a malformed login, then starts a server check for an
     * unconfirmed one. In each of these cases focus goes back to the login field.
     */
    View.OnFocusChangeListener passwordListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // A visible login spinner means a GetAuthRequest is still in flight.
                if (mPbLogin.getVisibility() == View.VISIBLE) {
                    mEtLogin.requestFocus();
                    return;
                }
                String tmpLogin = mEtLogin.getText().toString();
                if (!isLoginCorrect(tmpLogin.toLowerCase())) {
                    mEtLogin.requestFocus();
                    mLoadIncorrectLoginLess(tmpLogin);
                    return;
                }
                // The format is fine but the server has not confirmed the login, so the check is
                // started here instead of allowing password entry.
                if (!isLoginExist) {
                    mEtLogin.requestFocus();
                    sendLoginChecker();
                    return;
                }

                Log.d("LoginAuthByLogin", "password focused");
                // Looked up through the activity rather than through the mPbPassword-style fields;
                // a null result is tolerated.
                ImageView passwordChecker = ((ImageView) getActivity().findViewById(R.id.login_authByLogin_imageView_passwordChecker));
                if (passwordChecker != null) {
                    passwordChecker.setVisibility(View.INVISIBLE);
                }
            } else {
                Log.d("LoginAuthByLogin", "password is not focused");
            }
        }
    };

    View.OnClickListener passwordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginCheckField();
        }
    };

    /**
     * Done on the keyboard sends the credentials only when LoginUtils accepts the password. It
     * does not look at isLoginExist.
     */
    TextView.OnEditorActionListener passwordEditListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                if (LoginUtils.isPasswordCorrect(mEtPassword.getText().toString())) {
                    sendAuthByLoginToServer();
                } else {
                    mLoadIncorrectPasswordInform();
                }
            }
            // The Done action is always consumed, so the keyboard's default handling does not run.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        brAltLogin = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                Log.d("AltLoginBroadcastReceiver", "received");
                Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
                // Fires only if a sign-in is waiting and an account exists. Without the server
                // public key it does nothing and waits for the next broadcast.
                if (pendingAltParams != null && account != null) {
                    Log.d("AltLoginBroadcastReceiver", "pendingAltParams != null");
                    Optional<String> options = account.getServerPublicKey();
                    if (options.isPresent()) {
                        Log.d("AltLoginBroadcastReceiver", "createAltLoginRequest");
                        createAltLoginRequest(pendingAltParams.first, pendingAltParams.second, options.get());
                    }
                }

            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        SUMApplication.app().di().inject(this);
        View view;

        // Small screens (height under 515 dp, for example 480) get the compact layout; 515 dp and
        // above get the larger form.
        if (getResources().getConfiguration().screenHeightDp < 515) {
            view = inflater.inflate(R.layout.login_auth_by_login_form, null);
        } else {
            view = inflater.inflate(R.layout.login_auth_by_login_form_1280_800, null);
        }

        // Some views belong to the hosting activity rather than to this fragment's layout, so the
        // activity must already contain scroll_container, the informer views, loginButton and the
        // progress views.
        mScroll = (getActivity().findViewById(R.id.scroll_container));
        this.mEtLogin = (EditText) view.findViewById(R.id.login_authByLogin_login);
        this.mIvLoginChecker = (ImageView) view.findViewById(R.id.login_authByLogin_imageView_loginChecker);
        this.mIvPasswordChecker = (ImageView) view.findViewById(R.id.login_authByLogin_imageView_passwordChecker);
        this.mEtPassword = (EditText) view.findViewById(R.id.login_authByLogin_password);
        this.mTvLoginInform = (TextView) getActivity().findViewById(R.id.tv_informer);
        this.mIvInformer = (ImageView) getActivity().findViewById(R.id.iv_informer);
        this.mPbLogin = (CircularProgressView) view.findViewById(R.id.login_authByLogin_progressBar_login_checker);
        this.mPbPassword = (CircularProgressView) view.findViewById(R.id.login_authByLogin_progressbar_password_checker);
        this.btnLogin = (LoginButton) getActivity().findViewById(R.id.loginButton);
        this.mPbLoginBtn = (CircularProgressView) getActivity().findViewById(R.id.pb_login_progress);
        this.mIvLoginBtn = (ImageView) getActivity().findViewById(R.id.iv_login_progress);

        mEtLogin.setOnEditorActionListener(loginActionListener);
        // Login field watchers: CustomTextWatcher clears the password whenever the login changes,
        // and loginWatcher clears isLoginExist.
        mEtLogin.addTextChangedListener(new CustomTextWatcher(mEtLogin));
        mEtLogin.addTextChangedListener(loginWatcher);
        btnLogin.setOnClickListener(loginOnClickListenr);
        mEtPassword.setOnClickListener(passwordOnClickListener);
        mEtPassword.setOnFocusChangeListener(passwordListener);
        mEtPassword.setOnEditorActionListener(passwordEditListener);
        mEtPassword.addTextChangedListener(new CustomTextWatcher(mEtPassword));
        mScroll.setOnTouchListener(onScrollTouchListener);

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                if (getActivity() != null && getActivity().getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
                    Log.d(TAG, "REG IS CLCKED");
                    focusOnView();
                }

            }
        });

        // Automatic sign-in runs now if READ_PHONE_STATE is granted; otherwise the activity keeps
        // it as a task to run after the permission result.
        if (PermissionHelper.isPermissionGranted(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
            checkAutoLogin();
        } else {

            ((BaseActivity) getActivity()).setOnPermissionTask(() -> checkAutoLogin());
        }

        // Registered each time the view is created and unregistered in onDestroyView, so the two
        // stay paired with the view's lifetime.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brAltLogin,
                new IntentFilter("penadingAltLogin"));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a running ban countdown so that its ticks no longer touch this view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brAltLogin);
        if (downTimer != null) downTimer.cancel();
    }

    /**
     * @see AutoLogin
     */
    private void checkAutoLogin() {
        // Chooses one of two automatic sign-in paths, or none. The push path needs a login in the
        // application options that has a saved account and a push click. Otherwise, exactly one
        // saved account with the exit flag unset is signed in directly. With two saved accounts
        // neither path runs.
        Log.d("checkAutoLogin", "checkAutoLogin");
        AutoLogin autoLogin = AutoLogin.getInstance();
        int savedAccounts = autoLogin.getSavedAccounts();
        Optional optional = app.getOptions();
        boolean pushValid = optional.isPresent() && autoLogin.isAccountSaved(optional.get().toString()) && app.isPushClicked();

        if (pushValid) {
            String login = optional.get().toString();
            String session = autoLogin.getSession(login);
            setAuthFieldForm(login);
            btnLogin.setLoginingProcess(true);
            altLoginProccess(login, session);
            // Clears the options so the same push login is not replayed the next time the view is
            // created.
            app.addOptions(Optional.absent());
        } else if (savedAccounts == 1 && !StaticData.isAutoLoginExit) {
            ContactsItem contactsItem = autoLogin.getFirstAccount();
            if (contactsItem != null) {
                btnLogin.setLoginingProcess(true);
                startAutoLoginProcess(contactsItem);
            }
        }
    }

    /**
     * Locks the fields and shows the "signing in" state before the request goes out, so the user
     * cannot edit while the saved session is checked.
     */
    private void startAutoLoginProcess(ContactsItem contactsItem) {
        disableEditFields();
        mShowAutoLoginProcess();
        setAuthFieldForm(contactsItem.getLogin());
        altLoginProccess(contactsItem.getLogin(), contactsItem.getSession());
    }

    private void setAuthFieldForm(String login) {
        // The order matters: setting the login text fires CustomTextWatcher, which empties the
        // password. The eight-asterisk placeholder is therefore written afterwards. It is only for
        // display; the automatic sign-in sends the session, not this text.
        mEtLogin.setText(login);
        mEtPassword.setText("********");
    }

    /**
     * With no current account nothing happens and nothing is queued.
     */
    private void altLoginProccess(final String login, final String session) {
        Log.d("checkAutoLogin", "altLoginProcess " + login);
        final Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        if (account != null) {
            Optional<String> options = account.getServerPublicKey();
            // Stored before the key check, so the broadcast receiver can resume the sign-in if the
            // server public key arrives later.
            pendingAltParams = new Pair<>(login, session);
            if (options.isPresent()) {
                Log.d("AltLoginBroadcastReceiver", "fragment key present");
                createAltLoginRequest(login, session, options.get());
            } else {
                Log.d("AltLoginBroadcastReceiver", "fragment key not present");
            }
        }
    }

    /**
     * Блокируем изменения уже введенных полей
     */
    private void disableEditFields() {
        mEtLogin.setEnabled(false);
        mEtPassword.setEnabled(false);
    }

    /**
     * Показываем что выполняется попытка авто логина
     */
    private void mShowAutoLoginProcess() {
        btnLogin.setBackgroundResource(R.drawable.button_large_login_focused);
        btnLogin.setText(R.string.signing_in);
        mPbLoginBtn.setVisibility(View.VISIBLE);
        mIvLoginBtn.setVisibility(View.GONE);
    }

    /**
     * Создаем и выполнаем запрос Авто логина
     */
    private void createAltLoginRequest(final String login, final String session, String serverPublicKey) {
        // Builds the session sign-in. The session is encrypted for the server's public EC key and
        // serialized as JSON, and the device ID is attached. The callbacks finish the sign-in by
        // connecting the remaining clients and requesting security settings, or they retry, or
        // they drop the saved session.
        final ALTLoginRequest request = new ALTLoginRequest();
        request.setLogin(login);

        // The shared EncryptHelper is reconfigured here with the plaintext, the key and the mode
        // before each use.
        ecryptor.plainText(session);
        ecryptor.publicECKey(serverPublicKey);
        ecryptor.mode(Mode.NON);

        request.setSession(ecryptor.encryptToJSON());
        request.setDeviceUID(SUMApplication.app().getDeviceID());
        request.setCallBack(new AbstractInvoker<ALTLoginResponse>() {
            // Retry budget for connection errors; it belongs to this request object only.
            private int attempt = 3;

            // Tells ConnectionController that the auth client is connected and drops the pending
            // parameters, so a later broadcast does not sign in again.
            @Override
            public void onSuccess(ALTLoginResponse out) {
                ConnectionController.getInstance().onClientConnected("AuthClient");
                pendingAltParams = null;

            }

            @Override
            public void onError(ALTLoginResponse out) {
                Log.d("AltLoginBroadcastReceiver", "Alt onError " + out);
                // The counter is decremented on every error. For ConnectionError it starts at 3,
                // and the first three errors resend because the values 3, 2 and 1 are above zero.
                // The fourth error sees 0, leaves it at -1, and falls to the next branch, which
                // makes the connections change address. Every later ConnectionError also changes
                // the address.
                if (attempt-- > 0 && out.getComment() != null && out.getComment().contentEquals("ConnectionError")) {
                    request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                    return;
                } else if (attempt < 0 && out.getComment() != null && out.getComment().contentEquals("ConnectionError")) {
                    getCurrentAccount().connections.changeAddress(getCurrentAccount());
                    return;
                } else if (out.getComment() != null && out.getComment().contentEquals("Crypto")) {
                    return;
                }

                // Any other failure counts as a rejected session: the account forgets login and
                // session, and the saved account is removed from AutoLogin.
                pendingAltParams = null;
                getCurrentAccount().setLogin(null);
                getCurrentAccount().setSessionID(null);

                AutoLogin autoLogin = AutoLogin.getInstance();
                Log.d("RemoveLogin", "LoginAuthFragment line 429");
                autoLogin.remove(login);

                Log.d(TAG, "else not succes Account size=" + autoLogin.getSavedAccounts());
                // The account cleanup above happens even when the view is gone; only the UI reset
                // needs the fragment attached.
                if (getActivity() == null || !isAdded()) return;
                btnLogin.setLoginingProcess(false);
                mDissmissAutoLoginProcess();
                Log.d(TAG, out.toString());
                setPasswordStartText();
                enableEditTextFields();
                SToast.showFast(SUMApplication.app().getResources().getString(R.string.session_depricated));
            }

            // On success, login and session are stored on the account before the contacts,
            // messages and SIP clients connect. The security settings are then fetched, and their
            // success opens MainActivity.
            @Override
            public void onBackground(ALTLoginResponse out) {
                if (out.isSuccess()) {
                    Log.d("AltLoginBroadcastReceiver", "Alt Success");
                    getCurrentAccount().setLogin(login);
                    getCurrentAccount().setSessionID(session);
                    getCurrentAccount().getConnections().getContactsClient().connect();
                    getCurrentAccount().getConnections().getMessagesClient().connect();
                    getCurrentAccount().getConnections().getSipClient().connect();
                    createRequestToGetSecurParams();
                }
            }

            // A timeout resends the same request to the current account's auth client with no
            // limit.
            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
            }
        });
        Log.d("AltLoginRequest", "first time altloggin+ fragment");
        // While the fragment is detached the request is built but not sent; pendingAltParams still
        // allows a later broadcast to send it.
        if (isAdded()) {
            Log.d("AltLoginBroadcastReceiver", "AltLoginRequest send");
            request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
        }
    }

    private Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    /**
     * Убираем процесс вход по кнопки на фрагменте
     */
    private void mDissmissAutoLoginProcess() {
        btnLogin.setBackgroundResource(R.drawable.button_large_login_focused);
        btnLogin.setText(R.string.button_check);
        mPbLoginBtn.setVisibility(View.GONE);
        mIvLoginBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Убираем значения в полях ввода
     */
    private void setPasswordStartText() {
        mEtLogin.setText("");
        mEtPassword.setText("");
    }

    /**
     * Разблокируем изменения полей
     */
    private void enableEditTextFields() {
        mEtLogin.setEnabled(true);
        mEtPassword.setEnabled(true);
    }

    /**
     * Создаем и выполнаем запрос настроек безопасности
     */
    private void createRequestToGetSecurParams() {

        // Final step of both sign-in paths. It fetches the account's security options and then
        // opens MainActivity. The account is captured once, so the callbacks write to the account
        // that was current when the request was built.
        GetSecurityRequest req = new GetSecurityRequest();
        final Account account = getCurrentAccount();
        req.setCallBack(new AbstractInvoker<GetSecurityResponse>() {

            @Override
            public void onError(GetSecurityResponse out) {
                Log.d("AltLoginBroadcastReceiver", "Alt Secur params Error " + out);
                Log.d(TAG, "createRequestToGetSecurParams onError" + out.toString());
                if (getActivity() == null || !isAdded()) return;
                btnLogin.setLoginingProcess(false);
            }

            @Override
            public void onBackground(GetSecurityResponse out) {
                // Copies the allowed platforms, auto-detect (stored inverted from the policy flag)
                // and the ad flag into the account.
                if (out.isSuccess() && account != null) {
                    SecurityOption securityOption = out.getSecureData();

                    account.setWEB(securityOption.isWEB());
                    account.setBlackBerry(securityOption.isBLB());
                    account.setWindows(securityOption.isWIN());
                    account.setWindowsPhone(securityOption.isWPH());
                    account.setMacOS(securityOption.isMAC());
                    account.setIos(securityOption.isIOS());
                    account.setAndroid(securityOption.isAND());
                    account.setLinux(securityOption.isLIN());
                    account.setAutoDetectEnabled(!securityOption.isPolicyAutoDetectDisable());
                    account.setIsShowAdd(out.isShowAdd());

                    // Each of the three PINs is stored only when enabled; a disabled PIN just has
                    // its status cleared and keeps any earlier value.
                    if (securityOption.isAccessPinEnable()) {
                        account.setAppPinCode(securityOption.getAccessPIN());
                        account.setAppPinCodeStatus(true);
                    } else {
                        account.setAppPinCodeStatus(false);
                    }

                    if (securityOption.isFakePinEnable()) {
                        account.setAppFakePin(securityOption.getFakePin());
                        account.setAppFakePinStatus(true);
                    } else {
                        account.setAppFakePinStatus(false);
                    }

                    if (securityOption.isDestroyPinEnable()) {
                        account.setAppDestroyPin(securityOption.getDestroyPIN());
                        account.setAppDestroyPinStatus(true);
                    } else {
                        account.setAppDestroyPinStatus(false);
                    }

                    Log.d("TestSpeed", "GetSecurityRequest onSynchronHandling " + timer.currentTime() + " " + out);
                }
            }

            // Marks both fields valid, redraws the button and leaves the login screen.
            // goToMainActivity reads the PIN status that onBackground stores.
            @Override
            public void onSuccess(GetSecurityResponse out) {
                if (getActivity() == null || !isAdded()) return;
                Log.d("TestSpeed", "onSuccess");
                Log.d("AltLoginBroadcastReceiver", "secur params success ");
                btnLogin.setLoginingProcess(false);
                mLoadSuccessAuth();
                invalidateCheckButton();
                goToMainActivity();
            }

            // A timeout resends with no limit, using the auth client of the captured account.
            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                Log.d("AltLoginBroadcastReceiver", "secur params request  onResponseTimeOut");
                Log.d("TestSpeed", "GetSecurityRequest onResponseTimeOut " + timer.currentTime() + " " + request);
                request.execute(account.getConnections().getAuthClient());
            }
        });
        Log.d(TAG, "securparams request:" + req.toString());
        Log.d("AltLoginBroadcastReceiver", "secur params request ");
        req.execute(account.getConnections().getAuthClient());
    }

    /**
     * Иницализация результатов успешного входа
     */
    private void mLoadSuccessAuth() {

        // Every view update below needs an attached fragment; without it the flags are not set
        // either.
        if (!(isAdded() && !isDetached() && getActivity() != null)) return;
        mPbLoginBtn.setVisibility(View.GONE);
        mIvLoginBtn.setVisibility(View.VISIBLE);
        mPbPassword.setVisibility(View.GONE);
        mIvPasswordChecker.setVisibility(View.VISIBLE);
        mTvLoginInform.setText(R.string.access_granted);
        mIvInformer.setImageResource(R.drawable.icon_auth_access_orange_1080);
        mIvLoginChecker.setImageResource(R.drawable.icon_valid_1080);
        mIvPasswordChecker.setImageResource(R.drawable.icon_valid_1080);
        btnLogin.setBackgroundResource(R.drawable.button_large_orange_1080);

        mIvLoginChecker.setVisibility(View.VISIBLE);
        // Setting both flags makes invalidateCheckButton show the "signing in" state.
        isLoginExist = true;
        isSessionValid = true;
        mTvLoginInform.setTextColor(getActivity().getResources().getColor(R.color.orange_dark));

    }

    /**
     * Активация перехода на главны экран
     */
    private void goToMainActivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // CLEAR_TOP together with finishing the current activity removes the login screen from
            // the back stack. isUniqLogin is always true from here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isPinEnabled", getCurrentAccount().isAppPinCodeStatus());
            intent.putExtra("isUniqLogin", true);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Проверка правильности заполнения поля логина
     */
    private void loginCheckField() {
        Log.d("loginCheckField", "loginCheckField");
        // An already confirmed login is not checked again; otherwise a well-formed login starts
        // the server check and a malformed one shows the short-login error.
        if (isLoginExist) return;

        String tmpLogin = mEtLogin.getText().toString();
        if (isLoginCorrect(tmpLogin.toLowerCase())) {
            mPbPassword.setVisibility(View.GONE);
            mEtLogin.requestFocus();
            sendLoginChecker();
            btnLogin.setClickable(true);
            btnLogin.setEnabled(true);
            btnLogin.setBackgroundResource(R.drawable.button_large_login_focused);
            mIvLoginChecker.setVisibility(View.GONE);
        } else {
            mLoadIncorrectLoginLess(tmpLogin);
            Log.d("loginCheckField", "isLoginExist incorrect");
        }
    }

    /**
     * Проверка логина на соответствие
     */
    public boolean isLoginCorrect(String login) {
        // The login must pass three tests, and callers pass it lowercased. Length must be 4 to 32
        // characters. It must not start with '.' or '-' or contain ".." or "--". The other two
        // patterns must also match. For example "ab.c1" passes, "1abc" fails because the first
        // character is a digit, and "ab.-c" fails because a separator must be followed by a letter
        // or digit.
        if (login.length() < 4 || login.length() > 32) return false;
        // This pattern describes forbidden shapes, so a full match means rejection.
        Pattern pattern = Pattern.compile("(^[.-]{1}.*)|(.*[.]{2,}.*)|(.*[-]{2,}.*)");
        Matcher matcher = pattern.matcher(login);

        if (matcher.matches()) return false;
        // Letters or digits, each optionally followed by one separator that is not itself followed
        // by '.' or '-', ending with at least one letter or digit; a trailing '.' or '-' therefore
        // fails.
        pattern = Pattern.compile("^([a-z0-9]{1}[(\\.|\\-)]{0,1}(?!\\.|\\-))*[a-z0-9]+$");
        matcher = pattern.matcher(login);
        boolean one = matcher.matches();
        // A lowercase letter first, then 3 to 31 characters from letters, digits, '-' and '.';
        // this also rejects any character the previous class would let through.
        pattern = Pattern.compile("^[a-z]{1}[a-z0-9-.]{3,31}$");
        matcher = pattern.matcher(login);
        boolean two = matcher.matches();
        Log.d("mather", "two:" + two);
        return two && one;
    }

    /**
     * Выполнение запроса проверки наличия введенного логина
     */
    public void sendLoginChecker() {

        // The login is lowercased before it is sent. The login field stays disabled until a
        // callback re-enables it, so the text cannot change while its check is running.
        String login = mEtLogin.getText().toString().toLowerCase();
        mIvLoginChecker.setVisibility(View.GONE);
        mPbLogin.setVisibility(View.VISIBLE);
        mEtLogin.setEnabled(false);
        Log.d("loginTest", "sendLoginChecker()");
        Log.d("LoginProgressProblem", "394");

        Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
        GetAuthRequest getAuthRequest = new GetAuthRequest();
        getAuthRequest.setParameters(GetAuthRequest.Struct.LOGIN, login);
        final AuthClient authClient = account.getConnections().getAuthClient();

        getAuthRequest.setCallBack(new AbstractInvoker<GetAuthResponse>() {
            @Override
            public void onSynchronHandling(GetAuthResponse out) {
                Log.d("LoginProgressProblem", "403" + out);
                // When the synchronous response carries data, this request is registered under
                // that response's ID with RequestsExecutor.
                if (out.hasData()) {
                    Log.d("LoginProgressProblem", "405");
                    String msgId = out.getID();
                    RequestsExecutor.getInstance().addCallBack(msgId, getAuthRequest);
                }

            }

            @Override
            public void onSuccess(GetAuthResponse out) {
                Log.d("LoginProgressProblem", "411");
                // Responses without an exist flag change nothing here, so the spinner stays and
                // the login field stays disabled.
                if (out.hasExsist()) {
                    Log.d("LoginProgressProblem", "413");
                    if (out.isExist()) {
                        if (getActivity() == null || !isAdded()) return;
                        mEtLogin.setEnabled(true);
                        Log.d("LoginProgressProblem", "415");
                        btnLogin.setClickable(true);
                        btnLogin.setEnabled(true);
                        btnLogin.setBackgroundResource(R.drawable.button_large_login_focused);
                        mLoadCorrectLogin();

                    } else {
                        if (getActivity() == null || !isAdded()) return;
                        Log.d("LoginProgressProblem", "426");
                        mEtLogin.setEnabled(true);
                        loadIncorectLoginServiceFragment();
                    }
                }
            }

            // An error only re-enables the field and hides the spinner; the login remains
            // unconfirmed.
            @Override
            public void onError(GetAuthResponse out) {
                Log.d("LoginProgressProblem", "441");
                mEtLogin.setEnabled(true);
                mPbLogin.setVisibility(View.GONE);
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                if (authClient != null) {
                    request.execute(authClient);
                }
            }
        });
        // Wait up to 4000 ms before the timeout callback resends the check.
        getAuthRequest.setWaitingTime(4000L);
        // With no auth client nothing is sent, and the spinner and the disabled field stay as set
        // above.
        if (authClient != null) {
            getAuthRequest.execute(authClient);
        }
    }

    /**
     * Иницализация результатов если логин такой уже есть или он не правильный
     */
    private void mLoadIncorrectLoginLess(String login) {
        Log.d("loginfield", "mLoadIncorectLoginLess");
        if (mIvLoginChecker != null) {
            mPbLogin.setVisibility(View.GONE);
            Log.d("loginfield", "mLoadIncorectLoginLess+mIvLoginChecker != null");
            mIvLoginChecker.setImageResource(R.drawable.icon_invalid_1080);
            mIvLoginChecker.setVisibility(View.VISIBLE);
        }

        isLoginExist = false;
        mTvLoginInform.setText(R.string.access_denied_invalad_login_less);
        mTvLoginInform.setTextColor(Color.RED);
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);

        mEtPassword.setEnabled(true);
        mEtPassword.setClickable(true);

        mEtLogin.requestFocus();
        // "debug.mode-" always fails isLoginCorrect because it ends with '-', so typing it ends up
        // here and opens the debug dialog.
        if ("debug.mode-".equals(login)) {
            DebugDialog debugDialog = new DebugDialog(getActivity());
            debugDialog.show();
        }

    }

    /**
     * Инициализация результатов если логин правильный и существует
     */
    public void mLoadCorrectLogin() {
        // Called from a server callback, so an attached fragment is required before views and
        // resources are touched.
        if (!isAdded()) return;
        Log.d(TAG, "665, broadcast receiver");
        changeShowFormToFillTheFollowingFields();
        mPbLogin.setVisibility(View.GONE);
        mIvLoginChecker.setImageResource(R.drawable.icon_valid_1080);
        mIvInformer.setImageResource(R.drawable.icon_auth_logpass_1080);
        mTvLoginInform.setTextColor(getResources().getColor(R.color.grey));
        mTvLoginInform.setText(R.string.fill_the_following_fields_please);
        mIvLoginChecker.setVisibility(View.VISIBLE);
        mEtPassword.requestFocus();
        // Set last, after focus has moved to the password field.
        isLoginExist = true;
    }

    private void loadIncorectLoginServiceFragment() {
        Log.d("loginfield", "loadIncorectLoginServiceFragment");

        // Same error display as for a malformed login, with the "login does not exist" text
        // instead.
        mPbLogin.setVisibility(View.GONE);
        if (mIvLoginChecker != null) {
            mIvLoginChecker.setImageResource(R.drawable.icon_invalid_1080);
            mIvLoginChecker.setVisibility(View.VISIBLE);
        }

        isLoginExist = false;

        mTvLoginInform.setText(R.string.access_denied_invalad_login);
        mTvLoginInform.setTextColor(Color.RED);
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);

        mEtPassword.setEnabled(true);
        mEtPassword.setClickable(true);
        mEtLogin.requestFocus();
    }

    /**
     * Меняем форму ввода введеннных данных на запрос правильных
     */
    private void changeShowFormToFillTheFollowingFields() {
        Log.d("loginfield", "changeShowFormToFillTheFollowingFields");
        mTvLoginInform.setText(R.string.fill_the_following_fields_please);
        mIvInformer.setImageResource(R.drawable.icon_auth_logpass_1080);
        mTvLoginInform.setTextColor(SUMApplication.app().getResources().getColor(R.color.grey));
        // The focus listener is removed while the password is focused and put back afterwards.
        // Otherwise, with isLoginExist still false, this focus request would send focus back to
        // the login field and start another check.
        mEtPassword.setOnFocusChangeListener(null);
        mEtPassword.setEnabled(true);
        mEtLogin.setEnabled(true);
        mEtPassword.setClickable(true);
        mEtPassword.setFocusableInTouchMode(true);
        mEtPassword.setFocusable(true);
        mEtPassword.requestFocus();
        mEtPassword.setCursorVisible(true);
        if (getActivity() != null) {
            InputMethodManager mImManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mImManager.showSoftInput(mEtPassword, InputMethodManager.SHOW_IMPLICIT);
        }
        mEtPassword.setOnFocusChangeListener(passwordListener);
    }

    /**
     * Выполняем авторизаци пользователя
     */
    private void sendAuthByLoginToServer() {
        // The login is lowercased and the password is sent exactly as typed. Button and password
        // field are disabled until the error handler re-enables them.
        final String tmpLogin = mEtLogin.getText().toString().toLowerCase();
        String tmpPassword = mEtPassword.getText().toString();
        AuthInvoker authInvoker = new AuthInvoker(tmpLogin, tmpPassword) {

            @Override
            public void onSuccessLogin(LoginResponse out) {
                Log.d("LoginProgressProblem", "478");
                Log.d("Logining", "onSuccessLogin");
                if (getActivity() != null) {
                    mSuccessLoginning();
                    timer.stop();
                }
                Log.d("TestSpeed", "onSuccessLogin " + timer.currentTime());
            }

            @Override
            public void onSuccessLoginBackGround(LoginResponse out) {
                // Runs in the invoker's background callback and saves the session for later
                // automatic sign-in.
                settinData(out, tmpLogin);
                Log.d("TestSpeed", "onSuccessLoginBackGround " + timer.currentTime());
            }

            @Override
            public void onErrorLogin(final LoginResponse out) {
                Log.d("LoginProgressProblem", "492" + out.toString());
                // Posted to the main looper because the handler changes views. The UI is reset
                // before the error message is chosen.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        btnLogin.setLoginingProcess(false);
                        btnLogin.setEnabled(true);
                        mEtPassword.setEnabled(true);
                        handleErrorMessage(out);
                    }
                });
            }
        };
        // Authentication starts before the local UI is switched to its progress state.
        authInvoker.beginAuthentication();
        timer.start();
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.VISIBLE);
        btnLogin.setEnabled(false);
        mEtPassword.setEnabled(false);
        if (getActivity() != null) {
            InputMethodManager mImManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mImManager.hideSoftInputFromWindow(mEtPassword.getWindowToken(), 0);
        }
    }

    /**
     * Сохраняеи данные о сессии
     */
    private void settinData(LoginResponse response, String login) {
        // Only when automatic login is enabled, the current account's session ID is saved under
        // the lowercased login. A later checkAutoLogin can then use it.
        if (SUMApplication.isAutoLoginEnabled()) {
            Log.d("AutoLogin", "fr isLoginExist=" + login);
            AutoLogin.getInstance().writeData(login, getCurrentAccount().getSessionID());
        }
    }

    /**
     * Инициализация результатов ввода неправильного пароля
     */
    private void mLoadIncorrectPasswordInform() {
        Log.d("loginfield", "mLoadIncorrectPasswordInform");
        mPbPassword.setVisibility(View.GONE);
        mTvLoginInform.setText(R.string.access_denied_invalid_password);
        mTvLoginInform.setTextColor(Color.RED);
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        if (mIvPasswordChecker != null) {
            mIvPasswordChecker.setImageResource(R.drawable.icon_invalid_1080);
            mIvPasswordChecker.setVisibility(View.VISIBLE);
        }
        // Clears the session flag so invalidateCheckButton falls back to the plain check state.
        isSessionValid = false;
    }

    /**
     * Если пароль проверен отображаем что он правильный
     */
    private void loadCorrectPasswordServiceFragment() {
        // Hides the keyboard and asks for the security settings, which completes a manual sign-in
        // the same way as an automatic one.
        if (getActivity() != null) {
            Log.d("loginfield", "loadCorrectPasswordServiceFragment");
            if (getActivity() != null) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null)
                    inputMethodManager.hideSoftInputFromWindow(mEtPassword.getWindowToken(), 0);
            }
            createRequestToGetSecurParams();
        }
    }

    /**
     * Иницализация результатов ввода неправильной ОС при входе
     */
    private void mLoadIncorectOSServiceFragment() {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_invalid_os);
    }

    /**
     * Инициализация результатов ввода неправильной версии ОС при входе
     */
    private void mLoadInvalidOSVersion() {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_invalid_os_version);
    }

    /**
     * Инициализация результатов ввода неправильных данных девайса
     */
    private void mLoadInvalidDeviceData() {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_invalid_device_data);
    }

    /**
     * Инициализация результатов если данный аккаунт отключен
     */
    private void mLoadAccountDisabled() {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_account_disabled);
    }

    /**
     * Shows the server's comment uppercased without changing the informer icon or the text colour.
     */
    private void mLoadSomeErrorComment(String comment) {
        mIvPasswordChecker.setVisibility(View.GONE);
        mPbPassword.setVisibility(View.GONE);
        mTvLoginInform.setText(comment.toUpperCase());
    }

    /**
     * Инициализация результатов ошибки крипто модуля этапе логина
     */
    private void mLoadInvalidCrypto() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_invalid_crypto);
        mIvPasswordChecker.setImageResource(R.drawable.icon_invalid_1080);
        mPbPassword.setVisibility(View.GONE);
        mIvPasswordChecker.setVisibility(View.VISIBLE);
    }

    /**
     * Инициализация результатов бана
     */
    private void mBanDisplay(long banTime) {

        // Both buttons belong to the hosting activity; the tick and finish callbacks use these
        // local references.
        Button mBtnPhoneAuth = (Button) getActivity().findViewById(R.id.btn_multi);
        Button mBtnSignIn = (Button) getActivity().findViewById(R.id.sign_up_button);
        final String accessBlocked = getActivity().getResources().getString(R.string.ban_enter);
        // banTime is in milliseconds and the timer ticks every second. The label shows whole
        // seconds left, truncated, so 1,999 ms shows 1. Every tick disables the fields and buttons
        // again; onFinish re-enables them. A countdown of an earlier ban stops.
        if (downTimer != null) downTimer.cancel();
        downTimer = new CountDownTimer(banTime, 1000) {
            public void onTick(long millisUntilFinished) {
                mTvLoginInform.setText(accessBlocked + millisUntilFinished / 1000);
                mIvPasswordChecker.setVisibility(View.GONE);
                mPbPassword.setVisibility(View.GONE);
                mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
                mTvLoginInform.setTextColor(Color.RED);
                mEtLogin.setEnabled(false);
                mEtPassword.setEnabled(false);
                btnLogin.setEnabled(false);
                mBtnPhoneAuth.setEnabled(false);
                mBtnSignIn.setEnabled(false);
            }

            public void onFinish() {

                mIvInformer.setImageResource(R.drawable.icon_auth_logpass_1080);
                btnLogin.setEnabled(true);
                mBtnPhoneAuth.setEnabled(true);
                mBtnSignIn.setEnabled(true);

                changeShowFormToFillTheFollowingFields();
            }
        };

        downTimer.start();

    }

    private void focusOnView() {
    }

    /**
     * Проверяет по нажатию на кнопку все ли верно введено для авторизации
     */
    private void verifyAuthFields() {

        // Runs when the main button is pressed: login format first, then password. Both pass, so
        // credentials go straight to the server without waiting for the existence check.
        String tmpLogin = mEtLogin.getText().toString().toLowerCase();
        // The lowercased password is used only for the format check; sendAuthByLoginToServer reads
        // the field again and sends it as typed.
        String tmpPassword = mEtPassword.getText().toString().toLowerCase();
        if (!isLoginCorrect(tmpLogin)) {
            mLoadIncorrectLoginLess(tmpLogin);
            return;
        }

        if (!LoginUtils.isPasswordCorrect(tmpPassword)) {
            mLoadIncorrectPasswordInform();
            return;
        }

        if (isLoginCorrect(tmpLogin) && LoginUtils.isPasswordCorrect(tmpPassword)) {
            btnLogin.setLoginingProcess(true);
            sendAuthByLoginToServer();
        }

    }

    /**
     * Изменяем внешний вид основной кнопки в заивимости от значения переменных
     */
    private void invalidateCheckButton() {
        // Shows the orange "signing in" button only when both flags are set; any other combination
        // shows the plain check button.
        if (getActivity() != null && getActivity().getResources() != null) {
            if (isSessionValid && isLoginExist) {
                btnLogin.setText(R.string.signing_in);
                getActivity().findViewById(R.id.iv_login_progress).setVisibility(View.GONE);
                btnLogin.setBackgroundResource(R.drawable.button_state_login_orange);
            } else {
                btnLogin.setText(R.string.button_check);
                btnLogin.setBackgroundResource(R.drawable.button_large_login_focused);
            }
        }
    }

    /**
     * Результат удачного логина и заполнения полей
     */
    private void mSuccessLoginning() {
        // Acts only when the login was confirmed. The flag is cleared first, so a second success
        // callback does not send a second security request; mLoadSuccessAuth sets it back.
        if (isLoginExist) {
            isLoginExist = false;
            Log.d(TAG, "606 got isSessionValid");
            loadCorrectPasswordServiceFragment();
        }
    }

    /**
     * Получаем текст ошибки при неудачном логине
     */
    private void handleErrorMessage(LoginResponse authRes) {
        // The server's "comment" parameter selects the message. A null comment shows nothing
        // beyond the reset already done by the caller, and an unknown comment is shown as text.
        String errorText = authRes.getParameter("comment");
        if (errorText != null) {
            if (errorText.contentEquals("InvalidOS")) {
                mLoadIncorectOSServiceFragment();
            } else if (errorText.contentEquals("InvalidOSVersion")) {
                mLoadInvalidOSVersion();
            } else if (errorText.contentEquals("InvalidDeviceData")) {
                mLoadInvalidDeviceData();
            } else if (errorText.contentEquals("AccountDisabled")) {
                mLoadAccountDisabled();
            } else if (errorText.contentEquals("Ban")) {
                mBanDisplay(authRes.getBanTime());
            } else if (errorText.contentEquals("UnregisteredDevice")) {
                // an unregistered device shows no message
            } else if (errorText.contentEquals("InvalidPassword")) {
                mLoadIncorrectPasswordInform();
            } else if (errorText.contentEquals("Crypto")) {
                mLoadInvalidCrypto();
            } else if (errorText.contentEquals("SOFTWAREVERSIONFAILED")) {
                mLoadInvalidVersion();
            } else {
                mLoadSomeErrorComment(errorText);
            }
        }
    }

    /**
     * Инициализация результатов ошибки неправильной версии ПО
     */
    void mLoadInvalidVersion() {
        mIvInformer.setImageResource(R.drawable.icon_auth_access_red_1080);
        mTvLoginInform.setTextColor(Color.RED);
        mTvLoginInform.setText(R.string.access_denied_invalid_version);
    }

    /**
     * Кастомный вотчер: показывает курсор в поле пароля и очищает пароль при изменении логина
     */
    private class CustomTextWatcher implements TextWatcher {
        /**
         * One watcher per field; it compares the field's ID to decide its role, so both fields
         * need distinct IDs.
         */
        private EditText mEditText;

        public CustomTextWatcher(EditText e) {
            mEditText = e;

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Typing a password makes the cursor visible. Any change to the login empties the
         * password, so a password never stays paired with a different login.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (mEditText.getId() == mEtPassword.getId()) {
                mEditText.setCursorVisible(true);
            } else if (mEditText.getId() == mEtLogin.getId()) {
                mEtPassword.setText("");
            }
        }

        public void afterTextChanged(Editable s) {

        }
    }

}

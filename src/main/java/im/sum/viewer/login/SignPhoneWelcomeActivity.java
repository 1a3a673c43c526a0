/*
 * Final step of phone sign-up: it takes the SMS PIN and phone number passed in the launching
 * intent, makes a random password, and on the begin button registers the account and then logs in
 * with that number and password. The registration request is encrypted with the server public key
 * already held by the current account or, when there is none, with a key fetched first over the
 * auth connection. A successful registration leads to an auth request, an optional auto-login
 * write, a security-parameters request and finally MainActivity with the contact-sync choice. The
 * registered flag makes later presses skip registration and start at login, and each error path
 * re-enables the button.
 */
package im.sum.viewer.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.base.Optional;

import im.sum.apihandler.AbstractInvoker;
import im.sum.callback.AuthInvoker;
import im.sum.chat.AutoLogin;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.Utils;
import im.sum.crypto.CryptoParameters;
import im.sum.data_types.api.auth.GetAuthRequest;
import im.sum.data_types.api.auth.LoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.register.PRegistrationRequest;
import im.sum.data_types.api.register.PRegistrationResponse;
import im.sum.data_types.api.security.GetKeyUniqueRequest;
import im.sum.data_types.api.security.GetKeyUniqueResponse;
import im.sum.data_types.api.security.GetSecurityRequest;
import im.sum.data_types.api.security.GetSecurityResponse;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.event.EventController;
import im.sum.static_data.KeyboardUtils;
import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.login.PhoneAuthFragment.RandomGenerator;

public class SignPhoneWelcomeActivity extends BaseActivity {

    /**
     * Replaced in onCreate by a random value; the same string is sent at registration and handed
     * to AuthInvoker at login, so both steps of one activity instance use identical credentials.
     */
    String password = "";

    Button btnBeginToUse;
    ToggleButton swAutoDetect;
    ToggleButton mSwSynchronizeContacts;
    ImageView ivPassword;
    ImageView ivPassVerify;
    private CheckBox mCbAutologin;
    private TextView mTvAutologin;
    /**
     * Read from the "smspin" intent extra and sent as SMS_PIN; stays null if the extra is absent.
     */
    private String smsPinCode;
    /**
     * From the "tel_number" extra; serves as LOGIN and NICKNAME at registration and as LOGIN for
     * auth.
     */
    private String telNumber;
    // Set once registration has succeeded, so the button then only tries the login again.
    private boolean registered;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signphonewelcome);

        KeyboardUtils.hideKeyboard(this);

        Intent intent = getIntent();
        smsPinCode = intent.getStringExtra("smspin");
        telNumber = intent.getStringExtra("tel_number");

        // The user never types a password here; a 32-character value from RandomGenerator.getSalt
        // is made instead, and a recreated activity makes a new one.
        password = RandomGenerator.getSalt(32);

        btnBeginToUse = (Button) findViewById(R.id.btnBeginToUse);
        swAutoDetect = (ToggleButton) findViewById(R.id.swAutoDetect);
        mSwSynchronizeContacts = (ToggleButton) findViewById(R.id.swSynchronizeContacts);
        ivPassword = (ImageView) findViewById(R.id.ivPassword);
        ivPassVerify = (ImageView) findViewById(R.id.ivPassVerify);

        mCbAutologin = (CheckBox) findViewById(R.id.cb_autologin);
        mTvAutologin = (TextView) findViewById(R.id.tv_autologin);

        mCbAutologin.setOnClickListener(autologinClickListener);
        mTvAutologin.setOnClickListener(autologinClickListener);

        btnBeginToUse.setOnClickListener(beginButtonListener);

        // Seeds the app-wide auto-login flag from the checkbox's starting state, since the click
        // listener only updates it when the box or its label is tapped.
        SUMApplication.setIsAutoLoginEnabled(mCbAutologin.isChecked());

        // Same seeding for contact sync; after this the change listener keeps
        // StaticData.isSynchronization equal to the switch.
        StaticData.isSynchronization = mSwSynchronizeContacts.isChecked();
        mSwSynchronizeContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StaticData.isSynchronization = isChecked;
                Log.d("SignPhoneWelcome", "StaticData.isSynchronization " + StaticData.isSynchronization);
            }
        });
        Log.d("SignPhoneWelcome", "StaticData.isSynchronization " + StaticData.isSynchronization);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so granting or revoking contacts access elsewhere is picked up;
        // setChecked(false) also fires the change listener, which clears
        // StaticData.isSynchronization.
        if (SumContract.isAccessContacts()) {
            mSwSynchronizeContacts.setEnabled(true);
        } else {
            mSwSynchronizeContacts.setChecked(false);
            mSwSynchronizeContacts.setEnabled(false);
            SToast.showFast(getResources().getString(R.string.contacts_enable));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shared by the checkbox and its label. A tap on the box has already toggled it, so only the
     * label colour is updated; a tap on the label toggles the box by hand. Blue means on, grey
     * means off.
     */
    View.OnClickListener autologinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == mCbAutologin.getId()) {
                mTvAutologin.setTextColor(mCbAutologin.isChecked() ? getResources().getColor(R.color.md_blue_sum) : Color.parseColor("#b2b2b2"));
            }
            if (v.getId() == mTvAutologin.getId()) {
                mCbAutologin.setChecked(!mCbAutologin.isChecked());
                mTvAutologin.setTextColor(mCbAutologin.isChecked() ? getResources().getColor(R.color.md_blue_sum) : Color.parseColor("#b2b2b2"));
            }

            // Both the in-memory flag and the local configuration are set to the box state so they
            // never differ after a tap.
            if (mCbAutologin.isChecked()) {
                SUMApplication.setIsAutoLoginEnabled(true);
                SUMApplication.app().getLocalConfiguration().setAutoLoginEnabled(true);
            } else {
                SUMApplication.setIsAutoLoginEnabled(false);
                SUMApplication.app().getLocalConfiguration().setAutoLoginEnabled(false);
            }

            // Saved on every tap, so the choice persists even if registration is never finished.
            SUMApplication.app().getLocalConfiguration().save(SUMApplication.app());
        }
    };

    /**
     * Chooses between the full path (register, then login) and a login-only retry once
     * registration has succeeded.
     */
    View.OnClickListener beginButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (registered) {
                loginingStart();
            } else {
                sendRegisterRequest();
            }
            // The button stays disabled while requests run; every error callback re-enables it and
            // restores the begin text, while success ends in finish().
            v.setEnabled(false);
            ((Button) v).setText(getResources().getString(R.string.loading));
        }
    };


    /**
     * Builds and sends the registration request; both branches fill the same fields and share the
     * same callbacks, differing only in where the server public key comes from.
     */
    private void sendRegisterRequest() {
        Optional<String> publickKeyOptional = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
        // A key already stored on the current account lets registration go out at once without the
        // extra key request.
        if(publickKeyOptional.isPresent()) {
            CryptoParameters cryptoParameters = new CryptoParameters();
            cryptoParameters.setPublicJSONKey(publickKeyOptional.get());

            final PRegistrationRequest request = new PRegistrationRequest(cryptoParameters);
            request.setPassword(password);
            request.setParameters(PRegistrationRequest.Struct.LOGIN, telNumber);
            request.setParameters(PRegistrationRequest.Struct.OS, "AND");
            request.setParameters(PRegistrationRequest.Struct.NICKNAME, telNumber);
            request.setParameters(PRegistrationRequest.Struct.OSVERSION, Utils.getFormattedOsVersion());
            request.setParameters(PRegistrationRequest.Struct.DEVICENAME, Utils.getDeviceName());
            // The switch value is inverted: switch on sends "false", switch off sends "true".
            request.setParameters(PRegistrationRequest.Struct.AUTO_DETECT, String.valueOf(!swAutoDetect.isChecked()));
            request.setParameters(PRegistrationRequest.Struct.DEVICE_ID, SUMApplication.app().getDeviceID());
            request.setParameters(PRegistrationRequest.Struct.DEVICEPUSH_ID, SUMApplication.app().getPushID());
            request.setParameters(PRegistrationRequest.Struct.SOFT_VERSION, StaticData.getVersionName());
            request.setParameters(PRegistrationRequest.Struct.SMS_PIN, smsPinCode);
            // ID is always the fixed string "1" in this request.
            request.setParameters(PRegistrationRequest.Struct.ID, "1");

            request.setCallBack(new AbstractInvoker<PRegistrationResponse>() {
                @Override
                public void onSuccess(final PRegistrationResponse response) {
                    super.onSuccess(response);
                    Log.d(TAG, response.toString());

                    Log.d("Logining", "onSuccessLogin: " + response.toString());
                    // Registration success moves straight on to login, which also sets registered
                    // so a later failure retries only the login.
                    loginingStart();
                }

                @Override
                public void onError(final PRegistrationResponse errorResponse) {
                    super.onError(errorResponse);
                    Log.d(TAG, errorResponse.toString());
                    EventController.e(new DebugArg.Builder()
                            .type(DebugType.REG)
                            .additional("response:" + errorResponse.toString())
                            .build()
                    );
                    // The server's COMMENT parameter is shown to the user as the reason.
                    SToast.showFast("Oops! " + errorResponse.getParameter(PRegistrationResponse.Struct.COMMENT));
                    btnBeginToUse.setEnabled(true);
                    btnBeginToUse.setText(R.string.begin_to_use);
                }
            });
            // Registration goes over the register connection, while the key, auth and security
            // requests use the auth connection.
            request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
        } else {
            // No server key yet: fetch it first, then register with it
            final GetKeyUniqueRequest getKeyUniqueRequest = new GetKeyUniqueRequest();
            // The key request is keyed by this device's ID.
            getKeyUniqueRequest.setDeviceUID(SUMApplication.app().getDeviceID());
            getKeyUniqueRequest.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {
                @Override
                public void onSuccess(GetKeyUniqueResponse response){
                    Log.d("GetKeyResponse", response.toString());
                    CryptoParameters cryptoParameters = new CryptoParameters();
                    // The KEY parameter of the response becomes the public key for the
                    // registration request built below.
                    cryptoParameters.setPublicJSONKey(response.getParameter(GetKeyUniqueResponse.Struct.KEY));

                    final PRegistrationRequest request = new PRegistrationRequest(cryptoParameters);
                    request.setPassword(password);
                    request.setParameters(PRegistrationRequest.Struct.LOGIN, telNumber);
                    request.setParameters(PRegistrationRequest.Struct.OS, "AND");
                    request.setParameters(PRegistrationRequest.Struct.NICKNAME, telNumber);
                    request.setParameters(PRegistrationRequest.Struct.OSVERSION, Utils.getFormattedOsVersion());
                    request.setParameters(PRegistrationRequest.Struct.DEVICENAME, Utils.getDeviceName());
                    request.setParameters(PRegistrationRequest.Struct.AUTO_DETECT, String.valueOf(!swAutoDetect.isChecked()));
                    request.setParameters(PRegistrationRequest.Struct.DEVICE_ID, SUMApplication.app().getDeviceID());
                    request.setParameters(PRegistrationRequest.Struct.DEVICEPUSH_ID, SUMApplication.app().getPushID());
                    request.setParameters(PRegistrationRequest.Struct.SOFT_VERSION, StaticData.getVersionName());
                    request.setParameters(PRegistrationRequest.Struct.SMS_PIN, smsPinCode);
                    request.setParameters(PRegistrationRequest.Struct.ID, "1");

                    request.setCallBack(new AbstractInvoker<PRegistrationResponse>() {
                        @Override
                        public void onSuccess(final PRegistrationResponse response) {
                            super.onSuccess(response);
                            Log.d(TAG, response.toString());

                            Log.d("Logining", "onSuccessLogin: " + response.toString());
                            loginingStart();
                        }

                        @Override
                        public void onError(final PRegistrationResponse errorResponse) {
                            super.onError(errorResponse);
                            Log.d(TAG, errorResponse.toString());
                            EventController.e(new DebugArg.Builder()
                                    .type(DebugType.REG)
                                    .additional("response:" + errorResponse.toString())
                                    .build()
                            );
                            SToast.showFast("Oops! " + errorResponse.getParameter(PRegistrationResponse.Struct.COMMENT));
                            btnBeginToUse.setEnabled(true);
                            btnBeginToUse.setText(R.string.begin_to_use);
                        }
                    });
                    request.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getRegisterClient());
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage message){
                    // On timeout the same key request is sent again on the auth connection; the
                    // button stays disabled in the meantime.
                    message.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
                }
            });
            getKeyUniqueRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
        }

    }

    /**
     * Requests auth for the registered phone number. A successful login leads to MainActivity, and
     * a failure shows an error toast and lets the button start the login again.
     */
    void loginingStart() {
        // Set before the auth result arrives, so a failure in login or in the security step makes
        // the next tap restart at login rather than register again.
        registered = true;
        GetAuthRequest authRequest = new GetAuthRequest();
        authRequest.setParameters(GetAuthRequest.Struct.LOGIN, telNumber);
        // AuthInvoker receives the number and the generated password, the same pair sent at
        // registration.
        authRequest.setCallBack(new AuthInvoker(telNumber, password) {

            @Override
            public void onSuccessLogin(LoginResponse response) {
                // Auto-login data is written only when the flag is on, storing the current
                // account's login and session ID after the login has succeeded.
                if (SUMApplication.isAutoLoginEnabled()) {
                    AutoLogin.getInstance().writeData(SignPhoneWelcomeActivity.this.getCurrentAccount().getLogin(), SignPhoneWelcomeActivity.this.getCurrentAccount().getSessionID());
                }
                requestSecureParams();
            }

            @Override
            public void onErrorLogin(LoginResponse response) {
                SToast.showFast(SignPhoneWelcomeActivity.this.getString(R.string.auth_error));
                btnBeginToUse.setEnabled(true);
                btnBeginToUse.setText(R.string.begin_to_use);
                // The debug event records both the failing response and the request that caused
                // it.
                EventController.e(new DebugArg.Builder()
                        .type(DebugType.AUTH)
                        .additional("response:" + response.toString()
                                + " request:" + authRequest.toString())
                        .build()
                );
            }
        });

        authRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount().getConnections().getAuthClient());
    }

    /**
     * As the login forms do: the account's security parameters from the server, then MainActivity.
     */
    private void requestSecureParams() {
        GetSecurityRequest request = new GetSecurityRequest();
        request.setCallBack(new AbstractInvoker<GetSecurityResponse>() {
            @Override
            public void onSuccess(GetSecurityResponse response) {
                // The security parameters are stored through PhoneAuthFragment before leaving, so
                // MainActivity starts with them in place.
                PhoneAuthFragment.setSecureParams(response);
                goToMainActivity();
            }

            @Override
            public void onError(GetSecurityResponse response) {
                // Because registered is already true, the next tap repeats the whole login, not
                // just this request.
                SToast.showFast(getString(R.string.auth_error));
                btnBeginToUse.setEnabled(true);
                btnBeginToUse.setText(R.string.begin_to_use);
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage message) {
                // A timed-out security request is resent unchanged on the auth connection.
                message.execute(getCurrentAccount().getConnections().getAuthClient());
            }
        });
        request.execute(getCurrentAccount().getConnections().getAuthClient());
    }

    void goToMainActivity() {
        Intent intent = new Intent(SignPhoneWelcomeActivity.this, MainActivity.class);
        // CLEAR_TOP together with finish() leaves this screen off the back stack; the sync extra
        // passes the switch state read at this moment.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Synchronization", mSwSynchronizeContacts.isChecked());
        startActivity(intent);
        finish();
    }
}

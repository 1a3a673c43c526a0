/*
 * Hosts the login forms in two containers, showing one at a time: showMainForm clears fl_multi,
 * shows fl_main and fills it with the given form, and multi() does the mirror steps for fl_multi.
 * The auto-login checkbox mirrors a static flag, and each change is written to the local
 * configuration and saved. Every activity start made by this activity or its fragments passes
 * through withTab before it leaves.
 */
package im.sum.viewer.login;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.safeum.android.R;

import butterknife.ButterKnife;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.permissions.PermissionHelper;
import im.sum.static_data.KeyboardUtils;
import im.sum.store.SUMApplication;
import im.sum.viewer.account.manager.MultiAuthPhoneFragment;
import im.sum.viewer.custom.LoginButton;

/**
 * The launcher: the login form. fl_main holds the password form (LoginAuthFragment), or the phone
 * form (PhoneAuthFragment) when opened with "loadPhoneFragment"; btn_multi switches to the second
 * phone form (MultiAuthPhoneFragment in fl_multi) and back. A "SET_TAB" extra is handed on to
 * MainActivity.
 */
public class LoginActivity extends BaseActivity {

    /**
     * No view field is assigned in this class; onCreate relies on ButterKnife.bind to have set
     * them before mCbAutologin is read.
     */
    FrameLayout mFlMulti;
    LinearLayout mLlChecker;
    LoginButton loginButton;
    Button signUpBtn;
    Button mBtnMulti;
    LinearLayout mainView;
    ImageView switchAuthImageView;
    ImageView mIvInformer;
    ImageView arrowDownIm;
    CheckBox mCbAutologin;
    TextView mTvAutologin;
    ScrollView mScrollView;
    LinearLayout mLlInformer;
    FrameLayout mFlMain;
    TextView mTvInformer;
    ImageView mIvLoginProgress;
    CircularProgressView mPbLoginProgress;
    TextView mNeedHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        // The checkbox starts from the static flag; onAutoLogin keeps that flag and the saved
        // configuration in step.
        mCbAutologin.setChecked(SUMApplication.isAutoLoginEnabled());
        signUpBtn.setOnClickListener(v -> startActivity(new Intent(this, SignUpActivity.class)));
        // The call is made on every creation of the activity; 1004 is the request code handed to
        // the helper.
        PermissionHelper.getPermission(this, Manifest.permission.READ_PHONE_STATE, 1004);
        // There is no savedInstanceState check, unlike in SignUpActivity, so every creation,
        // re-creation included, puts a new form instance into fl_main.
        showMainForm(getIntent().getBooleanExtra("loadPhoneFragment", false)
                ? new PhoneAuthFragment() : new LoginAuthFragment());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes this the intent that withTab reads, so a SET_TAB extra on a later intent
        // replaces the earlier one.
        setIntent(intent);
        if (intent.getBooleanExtra("loadPhoneFragment", false)) {
            showMainForm(new PhoneAuthFragment());
        }
    }

    private void showMainForm(Fragment form) {
        Fragment multi = getFragmentManager().findFragmentById(R.id.fl_multi);
        if (multi != null) {
            getFragmentManager().beginTransaction().remove(multi).commit();
        }
        mFlMulti.setVisibility(View.GONE);
        mFlMain.setVisibility(View.VISIBLE);
        mBtnMulti.setText(R.string.login_by_phone);
        getFragmentManager().beginTransaction().replace(R.id.fl_main, form).commit();
    }

    void onAutoLogin(View view) {
        // The checkbox toggles itself when clicked, so only clicks from other views flip it here;
        // flipping it again would undo the click.
        if (view != mCbAutologin) {
            mCbAutologin.setChecked(!mCbAutologin.isChecked());
        }
        SUMApplication.setIsAutoLoginEnabled(mCbAutologin.isChecked());
        SUMApplication.app().getLocalConfiguration().setAutoLoginEnabled(mCbAutologin.isChecked());
        SUMApplication.app().getLocalConfiguration().save(SUMApplication.app());
    }

    /**
     * The forms set their own click handling on the login button; this only hides the keyboard.
     */
    void onLogin(View view) {
        KeyboardUtils.hideKeyboard(this);
    }

    void multi(View view) {
        // While the second phone form shows, the button always goes back to the password form,
        // even if the screen first opened with the phone form.
        if (mFlMulti.getVisibility() == View.VISIBLE) {
            showMainForm(new LoginAuthFragment());
            return;
        }
        Fragment form = getFragmentManager().findFragmentById(R.id.fl_main);
        if (form != null) {
            getFragmentManager().beginTransaction().remove(form).commit();
        }
        mFlMain.setVisibility(View.GONE);
        mFlMulti.setVisibility(View.VISIBLE);
        mBtnMulti.setText(R.string.login_by_password);
        // The second phone form is given this activity's login button, scroll view and progress
        // views, so it works with these views rather than its own.
        getFragmentManager().beginTransaction().replace(R.id.fl_multi,
                new MultiAuthPhoneFragment(loginButton, mScrollView, mIvLoginProgress, mPbLoginProgress)).commit();
    }

    void onHeedHelp(View view) {
        new android.app.AlertDialog.Builder(this).setTitle(R.string.need_help)
                .setMessage(R.string.need_help_text).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Both start paths, the activity's own and its fragments', go through withTab, so a fragment
     * starting MainActivity also gets the tab.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(withTab(intent), requestCode, options);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        super.startActivityFromFragment(fragment, withTab(intent), requestCode, options);
    }

    private Intent withTab(Intent intent) {
        // Only intents that name MainActivity explicitly get the tab, and implicit intents have no
        // component, so they pass unchanged. Example: if this screen was opened with SET_TAB=2, a
        // start of MainActivity carries SET_TAB=2, while a start of SignUpActivity carries
        // nothing.
        if (getIntent().hasExtra("SET_TAB") && intent.getComponent() != null
                && MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent.putExtra("SET_TAB", getIntent().getIntExtra("SET_TAB", 0));
        }
        return intent;
    }
}

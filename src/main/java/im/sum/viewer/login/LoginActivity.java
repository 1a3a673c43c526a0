package im.sum.viewer.login;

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
import im.sum.viewer.custom.LoginButton;

/**
 * The launcher: the login form, hosting the login fragments.
 */
public class LoginActivity extends BaseActivity {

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
    }

    void onAutoLogin(View view) {
        if (view != mCbAutologin) {
            mCbAutologin.setChecked(!mCbAutologin.isChecked());
        }
    }

    void onLogin(View view) {
    }

    void multi(View view) {
    }

    void onHeedHelp(View view) {
    }
}

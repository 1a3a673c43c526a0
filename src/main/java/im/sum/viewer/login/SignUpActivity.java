/*
 * Shows the sign-up layout and adds the phone form to its container only on a fresh start; after
 * re-creation the fragment manager restores the existing form, so no second copy is added.
 */
package im.sum.viewer.login;

import android.os.Bundle;

import com.safeum.android.R;

import im.sum.chat.BaseActivity;

/**
 * Sign-up by phone number: hosts SignPhoneFragment.
 */
public class SignUpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.sign_up_container, new SignPhoneFragment()).commit();
        }
    }
}

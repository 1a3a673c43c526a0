/*
 * getInstance puts the magic word and its hint into an intent under the registration request's
 * field keys. onCreate reads back only the hint, shows it through a formatted string resource, and
 * lets the Done button finish the activity.
 */
package im.sum.viewer.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.safeum.android.R;

import im.sum.chat.BaseActivity;
import im.sum.data_types.api.register.PRegistrationRequest;

/**
 * Shown after the magic word is chosen: repeats its hint so the user can keep it; Done closes it.
 */
public class SignWelcomeActivity extends BaseActivity {

    /**
     * Callers start the screen with this intent; its keys are the same ones onCreate reads.
     */
    public static Intent getInstance(Context context, String magicWord, String hint) {
        return new Intent(context, SignWelcomeActivity.class)
                .putExtra(PRegistrationRequest.Struct.MAGICWORD, magicWord)
                .putExtra(PRegistrationRequest.Struct.MAGICWORDHINT, hint);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_welcome);
        ((TextView) findViewById(R.id.sign_welcome_hint)).setText(
                getString(R.string.magic_word_hint_is, getIntent().getStringExtra(PRegistrationRequest.Struct.MAGICWORDHINT)));
        findViewById(R.id.sign_welcome_done).setOnClickListener(v -> finish());
    }
}

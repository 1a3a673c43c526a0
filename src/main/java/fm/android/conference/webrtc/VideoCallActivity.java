/*
 * Builds the launch intent with the caller and receiver logins and, on create, shows them in a
 * plain TextView as one line, "from → receiver".
 */
package fm.android.conference.webrtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import im.sum.store.SUMApplication;

/**
 * Screen of a video call with an account. Video is not carried by this client's engine, so the
 * screen only names the call's parties.
 */
public class VideoCallActivity extends Activity {

    public static Intent getInIntent(String from, String receiver) {
        Intent intent = new Intent(SUMApplication.app(), VideoCallActivity.class);
        // Launched from the application context, which needs a new task to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("USER_LOGIN", from);
        intent.putExtra("RECEIVER_LOGIN", receiver);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // A missing extra shows as the text "null", since the strings are joined with +.
        text.setText(getIntent().getStringExtra("USER_LOGIN") + " \u2192 " + getIntent().getStringExtra("RECEIVER_LOGIN"));
        setContentView(text);
    }
}

/*
 * Shows an incoming video call prompt: getInVideoIntent puts the payload in a string extra as
 * JSON, and onCreate parses it back and shows the sender in a plain TextView.
 */
package im.sum.viewer.calls;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import im.sum.notifications.Payload;
import im.sum.store.SUMApplication;

/**
 * Prompt of an incoming video call: names the caller from the call's payload.
 */
public class VideoIncomingActivity extends Activity {

    private static final String PAYLOAD = "PAYLOAD";

    public static Intent getInVideoIntent(Payload payload) {
        Intent intent = new Intent(SUMApplication.app(), VideoIncomingActivity.class);
        // NEW_TASK is needed because the intent is started from the application context, not from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PAYLOAD, payload.toJsonString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Payload payload = Payload.getPayload(getIntent().getStringExtra(PAYLOAD));
        TextView text = new TextView(this);
        // A null result from Payload.getPayload leaves the text empty instead of failing.
        text.setText(payload == null ? "" : payload.getSender());
        setContentView(text);
    }
}

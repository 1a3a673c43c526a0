package im.sum.notifications.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.sum.chat.MainActivity;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.login.LoginActivity;

/**
 * Notification action receiver
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationActionReceiver.class.getSimpleName();

    private static final String ACTION = "im.sum.notifications.receivers.NotificationActionReceiver.ACTION";

    private static final String ARGUMENT = "im.sum.notifications.receivers.NotificationActionReceiver.ARGUMENT";

    /**
     * Handle broadcast intent
     *
     * @param context - running context
     * @param intent  - application intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive intent=[" + intent + "]");
        // Intents without the argument extra are ignored.
        NotificationArgument args = intent.getParcelableExtra(ARGUMENT);
        if (args == null) {
            return;
        }

        // action 3 marks a missed call
        if (args.action == 3) {
            handleMissed(args);
        }
    }

    /**
     * Handle missed call
     *
     * @param argument - notification argument of the missed call
     */
    private void handleMissed(NotificationArgument argument) {
        Log.d(TAG, "handleMissed argument=[" + argument + "]");
        // Logged-in users go straight to the main screen; otherwise the login screen opens first.
        if (SUMApplication.app().isLogged()) {
            startActivityIntent(MainActivity.class);
        } else {
            startActivityIntent(LoginActivity.class);
        }
    }

    /**
     * Start any activity from broadcast intent
     *
     * @param type - type of activity to start
     */
    private void startActivityIntent(Class<? extends Activity> type) {
        // The application context is used because the receiver's context does not outlive
        // onReceive.
        Intent intent = new Intent(SUMApplication.app(), type);
        intent.putExtra("SET_TAB", 2);
        // NEW_TASK is required when starting an activity from a non-activity context; CLEAR_TOP
        // closes activities above an existing instance instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SUMApplication.app().startActivity(intent);
    }

    /**
     * Build intent for missed call pending intent
     *
     * @param sender   - who made the missed call
     * @param receiver - who missed the call
     * @return result intent object
     */
    public static Intent getIntent(String sender, String receiver) {
        // Explicit to this app's package: a manifest receiver gets no implicit broadcast.
        final Intent intent = new Intent(ACTION).setPackage(SUMApplication.app().getPackageName());
        final NotificationArgument.Builder builder = NotificationArgument.newBuilder();
        // Action 3 is the only value onReceive handles.
        builder.action(3);
        builder.receiver(receiver);
        builder.sender(sender);
        intent.putExtra(ARGUMENT, builder.build());
        return intent;
    }
}

/*
 * Shows a missed-call notification for a caller and login pair and stores which screen class is in
 * front. The notification is reached through showMissedCall or applyMissedGsmCall, with either a
 * delivered MessageData or a push Payload. The MessageData variant of applyMissedGsmCall also adds
 * the call to the account's list before notifying.
 */
package im.sum.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.safeum.android.R;

import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.notifications.receivers.NotificationActionReceiver;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

/**
 * The app's notifications about calls: a missed call (also one refused because a phone call was
 * going on) gets one notification per caller, whose tap opens the calls tab through
 * NotificationActionReceiver; remembers which screen is in front.
 */
public class NotificationsController {

    private static final String TAG = "NotificationsController";
    private static final String CHANNEL = "calls";
    private static NotificationsController instance;
    /**
     * volatile, so a screen set on one thread is seen by other threads reading it.
     */
    private volatile Class<?> runningActivity;

    public static synchronized NotificationsController getInstance() {
        if (instance == null) instance = new NotificationsController();
        return instance;
    }

    public void updateActivityAppRunning(Class<?> activity) {
        runningActivity = activity;
    }

    public Class<?> getActivityAppRunning() {
        return runningActivity;
    }

    public void showMissedCall(MessageData data, Account account) {
        // The sender is the caller and the account's login is the receiver.
        notifyMissed(data.getSender(), account.getLogin());
    }

    public void showMissedCall(Payload payload) {
        // A null payload shows nothing.
        if (payload == null) return;
        notifyMissed(payload.getSender(), payload.getReciever());
    }

    /** A call that came during a phone call: listed as missed and notified. */
    public void applyMissedGsmCall(MessageData data, Account account) {
        account.getCallsController().addMissedCallItem(data);
        showMissedCall(data, account);
    }

    public void applyMissedGsmCall(Payload payload, Account account) {
        showMissedCall(payload);
    }

    private void notifyMissed(String from, String to) {
        Log.d(TAG, "missed call " + from + " -> " + to);
        Context context = SUMApplication.app();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification service, the call is dropped silently.
        if (manager == null) return;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created on every call; re-creating an existing channel id does not duplicate it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.calls_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // The request code and the notification id both come from from + "/" + to, e.g.
        // "100/200".hashCode(). Another missed call from the same caller to the same login
        // therefore replaces the earlier notification, and FLAG_UPDATE_CURRENT refreshes its
        // intent.
        builder.setSmallIcon(R.drawable.ic_action_phone_missed)
                .setContentTitle(context.getString(R.string.missed_call))
                .setContentText(from)
                .setContentIntent(PendingIntent.getBroadcast(context, (from + "/" + to).hashCode(),
                        NotificationActionReceiver.getIntent(from, to),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);
        // TAG plus that hash identify the notification, so cancelling it needs both.
        manager.notify(TAG, (from + "/" + to).hashCode(), builder.build());
    }
}

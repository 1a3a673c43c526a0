/*
 * Holds separate Robolectric checks of background jobs and small screens. Some talk to the
 * StandInServer and read what its store recorded: an error log uploaded and then deleted from the
 * device, and the push token sent once the Firebase service starts. Others drive the app on the
 * main looper: where a missed-call notification leads, the welcome route's buttons, the ringtone
 * fallback and the focus of ConfirmationEditText. The last two test the own-number dialog of
 * DialogUserProfile, hosted by PhoneActivity.
 */
package im.sum.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;
import com.safeum.android.R;

import im.sum.chat.MainActivity;
import im.sum.chat.Utils;
import im.sum.connections.AccountConnections;
import im.sum.data_types.api.log.WriteLogRequest;
import im.sum.notifications.receivers.NotificationActionReceiver;
import im.sum.notifications.soundplayers.RingtonePlayer;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.custom.ConfirmationEditText;
import im.sum.viewer.login.ActivityWelcomeRoute;
import im.sum.viewer.login.LoginActivity;
import im.sum.viewer.settings.DialogUserProfile;
import im.sum.viewer.settings.billing.BuySubscription;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.server.StandInServer;
import standin.server.Wait;

@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    @Test
    public void errorLogIsUploadedOnConnectAndThenDeleted() throws Exception {
        StandInServer server = StandInServer.startForTests();
        // The nanoTime suffix lets this test's text be told apart from logs stored earlier.
        String text = "log test " + System.nanoTime();
        Utils.writeLog(text);
        File dir = new File(Environment.getExternalStorageDirectory(), "SafeUM/Logs");
        // Polled, because the log file may appear only after writeLog returns.
        Wait.until(() -> dir.list() != null && dir.list().length > 0);

        Account account = SUMApplication.app().getCurrentAccount();
        // Reconnecting the log client sends the saved logs, and the directory empties once they
        // are uploaded and deleted.
        account.getConnections().getLogClient().reconnectToAddress(account.getCurrentNode());
        Wait.until(() -> dir.list().length == 0);
        boolean stored = false;
        // A log counts if its data.log contains the text and its deviceuid is this device's ID;
        // other entries are ignored.
        for (JSONObject log : server.store().logs) {
            stored |= log.getJSONObject("data").optString("log").contains(text)
                    && SUMApplication.app().getDeviceID().equals(log.getString("deviceuid"));
        }
        assertTrue(stored);
    }

    @Test
    public void tokenMadeAtStartReachesTheServer() throws Exception {
        StandInServer server = StandInServer.startForTests();
        SUMApplication app = SUMApplication.app();
        // Setting up the Firebase provider is what makes the service checked below the next
        // started service.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Intent event = shadowOf(app).getNextStartedService();
        assertEquals(SafeumFirebaseInstanceIDService.class.getName(), event.getComponent().getClassName());

        // The service is created and started by hand, with flags 0 and start ID 1, because
        // Robolectric only records the start request.
        Robolectric.buildService(SafeumFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
        app.getCurrentAccount().getConnections().resume(AccountConnections.ConnectionType.AUTH);
        // The expected push ID is the token with a leading asterisk, as stored by the server and
        // kept by the app.
        String pushId = "*" + FirebaseInstanceId.getInstance().getToken();
        Wait.until(() -> pushId.equals(server.store().pushIds.get(app.getDeviceID())));
        // Once the token is stored, the account's device list must hold exactly one device, marked
        // as push.
        Wait.until(() -> app.getCurrentAccount().getDeviceList().size() == 1);
        assertTrue(app.getCurrentAccount().getDeviceList().get(0).isPush());
        assertEquals(pushId, app.getPushID());
        assertEquals(pushId, FirebaseClientManager.getPushId(app));
    }

    @Test
    public void missedCallActionOpensLoginOrMainOnTheCallsTab() throws Exception {
        SUMApplication app = SUMApplication.app();
        // No login or session is set yet, so the notification's action must lead to the login
        // screen.
        NotificationsController.getInstance().showMissedCall(new Payload.Builder().setSender("alice").setReciever("bob").build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        // Runs the main-thread work triggered by the pending intent before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        // Either way the opened screen gets SET_TAB 2; with the default of 0, a missing extra
        // fails the test.
        assertEquals(2, opened.getIntExtra("SET_TAB", 0));

        app.getCurrentAccount().setLogin("bob");
        app.getCurrentAccount().setSessionID("session");
        // With login and session set, the receiver's intent for the same sender and receiver opens
        // the main screen instead.
        app.sendBroadcast(NotificationActionReceiver.getIntent("alice", "bob"));
        shadowOf(Looper.getMainLooper()).idle();
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("SET_TAB", 0));
    }

    @Test
    public void welcomeRouteClosesWithNoAdReady() {
        ActivityWelcomeRoute activity = Robolectric.setupActivity(ActivityWelcomeRoute.class);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.go_to_string).performClick();
        assertEquals(BuySubscription.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the subscription screen leaves the welcome route open; the ad button is what
        // closes it.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.show_adv).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logTextThatIsAJsonArrayIsSentAsLogText() throws Exception {
        WriteLogRequest request = new WriteLogRequest();
        request.setData("[\"log test\"]");
        // The JSON-array text must come back unchanged as the log value inside data.
        assertEquals("[\"log test\"]", new JSONObject(request.toString()).getJSONObject("data").getString("log"));
    }

    @Test
    public void messageRingtoneIsTheDefaultWhenTheSavedFileGivesNone() {
        SUMApplication app = SUMApplication.app();
        // The saved ringtone names a file that is never created. commit() stores it synchronously,
        // before play() reads it.
        app.getSharedPreferences("notification_settings", Context.MODE_PRIVATE).edit()
                .putString("incoming_message_ringtone", new File(app.getFilesDir(), "gone.mp3").getPath()).commit();
        Uri defaultUri = Uri.parse("android.resource://com.safeum.android/raw/incoming_gcm_message");
        // The shadow player needs media info for the fallback resource: a 1000 ms duration and no
        // preparation delay. The test passes if play() throws nothing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, defaultUri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        RingtonePlayer.getInstance().play();
    }

    @Test
    public void unlockedConfirmationFieldTakesFocusOnTap() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout layout = new LinearLayout(activity);
        // A plain field is placed first, so the confirmation field does not start with focus and
        // the tap is what gives it.
        layout.addView(new EditText(activity));
        ConfirmationEditText field = new ConfirmationEditText(activity);
        layout.addView(field);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();

        // A down then an up at (1, 1) make one tap inside the field.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(field.isFocused());
    }

    @Test
    public void ownNumberDialogWithNoNumberLeavesThePhoneField() {
        PhoneActivity activity = Robolectric.setupActivity(PhoneActivity.class);
        EditText phone = activity.findViewById(android.R.id.edit);
        // No line number is set on the telephony service in this test, so the dialog has no number
        // to offer.
        phone.setText("+100");
        new DialogUserProfile(activity, phone).show(activity.getFragmentManager(), "own");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message must not show the text null for the missing number.
        assertFalse(shadowOf(dialog).getMessage().toString().contains("null"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming keeps the number already typed.
        assertEquals("+100", phone.getText().toString());
    }

    @Test
    public void ownNumberDialogOutlivesTurningThePhone() {
        TelephonyManager telephony = (TelephonyManager) SUMApplication.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("+4470000000");
        ActivityController<PhoneActivity> controller = Robolectric.buildActivity(PhoneActivity.class).setup();
        new DialogUserProfile(controller.get(), controller.get().findViewById(android.R.id.edit))
                .show(controller.get().getFragmentManager(), "own");
        shadowOf(Looper.getMainLooper()).idle();

        // Destroys and rebuilds the activity as turning the phone does; the dialog comes back
        // through the fragment manager.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The field is looked up again in the new activity, since the one passed to the dialog
        // belonged to the destroyed one.
        assertEquals("+4470000000", ((EditText) controller.get().findViewById(android.R.id.edit)).getText().toString());
    }

    /** A screen with one phone field, made again when the phone turns. */
    public static class PhoneActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            EditText phone = new EditText(this);
            // A fixed platform ID lets the tests and the rebuilt screen find the field by the same
            // ID.
            phone.setId(android.R.id.edit);
            setContentView(phone);
        }
    }
}

package im.sum.chat;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.safeum.android.R;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.notifications.Payload;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.WebRTCEngine;
import im.sum.permissions.PermissionHelper;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.synchronization.PhoneBookIntentService;
import im.sum.viewer.calls.PushCallViewWrapper;
import im.sum.viewer.contacts.ContactsFragment;
import im.sum.viewer.login.ActivityWelcomeRoute;
import im.sum.viewer.settings.platform_security.PlatformSecurityActivity;

/**
 * The main screen after login: the account's login over the content area (main_contacts); the
 * calls history loads once. Started with "Synchronization" true it starts the phone book upload; with a pushed call's
 * "PAYLOAD" it shows the call overlay.
 */
public class MainActivity extends BaseActivity {

    private static String contactsLogin;

    /**
     * The login of the contact last chosen in the contacts list.
     */
    public static String getContactsLogin() {
        return contactsLogin;
    }

    public static void setContactsLogin(String login) {
        contactsLogin = login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Account account = getCurrentAccount();
        ((TextView) findViewById(R.id.main_login)).setText(account.getLogin());
        SUMApplication.app().di().contactsSynchronization().configureDatabase();
        setOnPermissionTask(new Runnable() {
            @Override
            public void run() {
                SUMApplication.app().di().contactsSynchronization().configureDatabase();
            }
        });
        // both, as the contacts list loads phone photos only with both
        if (!PermissionHelper.isPermissionGranted(this, Manifest.permission.READ_CONTACTS)
                || !PermissionHelper.isPermissionGranted(this, Manifest.permission.WRITE_CONTACTS)) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 1010);
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.main_contacts, new ContactsFragment()).commit();
        }
        account.getCallsController().updateHistory(false);
        if (getIntent().getBooleanExtra("Synchronization", false)) {
            // the upload follows a mirror run, which fills the table the upload reads
            startService(PhoneBookIntentService.getIntent(this).putExtra("Synchronization", true));
        }
        if (savedInstanceState == null && account.isShowAdd()) {
            startActivity(new Intent(this, ActivityWelcomeRoute.class));
        }
        Payload payload = Payload.getPayload(getIntent().getStringExtra("PAYLOAD"));
        if (payload != null) showPushCall(payload);
    }

    /** A pushed call opened while the app runs: the call overlay over this screen. */
    private void showPushCall(final Payload payload) {
        final PushCallViewWrapper overlay = new PushCallViewWrapper(this, payload);
        overlay.setAcceptListener(new PushCallViewWrapper.AcceptListener() {
            @Override
            public void accept(View view) {
                overlay.gone();
                startActivity(AudioCallActivity.getInPushedAcceptedIntent(payload, MainActivity.class, false));
            }

            @Override
            public void decline(View view) {
                overlay.gone();
                WebRTCEngine.notifyCommunicationBreak(getCurrentAccount(), payload.getSender(), ChannelType.AUDIO_CALL);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.platform_security).setIntent(PlatformSecurityActivity.getInstance(this));
        return true;
    }
}

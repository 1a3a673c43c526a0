/*
 * Sets up the main screen in onCreate. Both tab fragments are added once; clicks and the "SET_TAB"
 * extra choose which one is visible. While the screen exists, a receiver for the calls-update
 * broadcast redraws the calls tab label. Contacts permissions are requested when missing, and the
 * contacts database setup runs at once and again after a grant, through BaseActivity's pending
 * task. A welcome route screen opens on first creation when the account asks for it.
 */
package im.sum.chat;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.safeum.android.R;

import im.sum.permissions.PermissionHelper;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.synchronization.PhoneBookIntentService;
import im.sum.viewer.calls.CallsFragment;
import im.sum.viewer.contacts.ContactsFragment;
import im.sum.viewer.login.ActivityWelcomeRoute;

/**
 * The main screen after login: the account's login over two tabs, the contacts (main_contacts)
 * and the calls history (main_calls, "SET_TAB" 2), whose label counts missed calls and unheard
 * voice mails. Started with "Synchronization" true it starts the phone book upload.
 */
public class MainActivity extends BaseActivity {

    private static final int CALLS_TAB = 2;

    /**
     * Static, so it is shared by all instances and outlives a recreated screen for the life of the
     * process.
     */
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
        // Runs before the permission check, and again through the task below once the user grants
        // access.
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
            // BaseActivity does not check request code 1010 and runs the pending task on any
            // grant.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 1010);
        }
        // Only on a fresh start; after recreation the fragment manager restores both fragments,
        // and adding them again would duplicate them.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.main_contacts, new ContactsFragment())
                    .add(R.id.main_calls, new CallsFragment()).commit();
        }
        findViewById(R.id.main_tab_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(0);
            }
        });
        findViewById(R.id.main_tab_calls).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(CALLS_TAB);
            }
        });
        // Any value other than 2, including a missing extra, shows the contacts tab.
        showTab(getIntent().getIntExtra("SET_TAB", 0));
        IntentFilter filter = new IntentFilter("im.sum.chat.MainActivity.UpdateCalls");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the receiver is registered with the not-exported flag.
            registerReceiver(callsUpdated, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(callsUpdated, filter);
        }
        if (getIntent().getBooleanExtra("Synchronization", false)) {
            // the upload follows a mirror run, which fills the table the upload reads
            startService(PhoneBookIntentService.getIntent(this).putExtra("Synchronization", true));
        }
        if (savedInstanceState == null && account.isShowAdd()) {
            startActivity(new Intent(this, ActivityWelcomeRoute.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent without SET_TAB switches back to the contacts tab.
        showTab(intent.getIntExtra("SET_TAB", 0));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(callsUpdated);
        super.onDestroy();
    }

    /**
     * Built when the instance is created, so it exists before onCreate registers it.
     */
    private final BroadcastReceiver callsUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCallsCount();
        }
    };

    /** The calls tab (SET_TAB 2) or the contacts; showing the calls clears the missed-call count. */
    private void showTab(int tab) {
        boolean calls = tab == CALLS_TAB;
        findViewById(R.id.main_contacts).setVisibility(calls ? View.GONE : View.VISIBLE);
        findViewById(R.id.main_calls).setVisibility(calls ? View.VISIBLE : View.GONE);
        // The count is cleared before the label is redrawn below, so the label shows the cleared
        // count.
        if (calls) getCurrentAccount().getCallsController().eraseNotification();
        showCallsCount();
    }

    private void showCallsCount() {
        // A positive count uses the counting label; zero or less shows the plain one.
        int count = getCurrentAccount().getCallsController().getInformCount();
        ((TextView) findViewById(R.id.main_tab_calls)).setText(count > 0
                ? getString(R.string.calls_tab_count, count) : getString(R.string.calls_tab));
    }
}

/*
 * Process-wide state of the app, reached through the static app(). onCreate sets that instance,
 * starts the activity count, and loads the configuration and push id. It then makes the single
 * current account and resumes its auth, register and log connections before any screen opens. Call
 * and push flags are volatile, so writes on one thread reach reads on another. The device id is
 * read or made once under the object's lock. cleanAppAfterPushCallWithDelay later closes every
 * account's connections unless the current account has logged in by then.
 */
package im.sum.store;

import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.google.common.base.Optional;
import com.safeum.android.R;

import im.sum.configuration.LocalConfiguration;
import im.sum.connections.AccountConnections;
import im.sum.connections.control.NetworkStateReceiver;
import im.sum.notifications.FirebaseClientManager;
import im.sum.static_data.StaticData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SUMApplication extends Application {

    /**
     * Null until onCreate runs; app() returns null before that.
     */
    private static SUMApplication instance;
    /**
     * Starts true and is replaced in onCreate by the stored setting.
     */
    private static volatile boolean autoLoginEnabled = true;

    private AccountsManager accountManager;
    private ApplicationComponent component;
    private LocalConfiguration localConfiguration;
    private String deviceID;
    private volatile String pushID;
    private volatile boolean busy;
    private volatile boolean pushClicked;
    /**
     * Absent until addOptions replaces it.
     */
    private volatile Optional options = Optional.absent();

    public static SUMApplication app() {
        return instance;
    }

    public static boolean isAutoLoginEnabled() {
        return autoLoginEnabled;
    }

    public static void setIsAutoLoginEnabled(boolean enabled) {
        autoLoginEnabled = enabled;
    }

    /**
     * Creates the current account and connects its auth, register and log clients to the node.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because ApplicationCycle.get and isVibrationEnable reach the application
        // through app().
        instance = this;
        // Before any activity starts, so that isBackground() counts every started one.
        ApplicationCycle.watch(this);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // A null version name is not passed on to StaticData.
            if (versionName != null) {
                StaticData.setVersionName(versionName);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        component = new ApplicationComponent(this, new ApplicationModule());
        localConfiguration = LocalConfiguration.load(this);
        autoLoginEnabled = localConfiguration.isAutoLoginEnabled();
        pushID = FirebaseClientManager.getPushId(this);
        accountManager = new AccountsManager();
        Account account = new Account(getNode());
        accountManager.addAccount(account);
        // Only these three are resumed at start; the messages and SIP clients are left as the
        // connections object made them.
        account.getConnections().resume(AccountConnections.ConnectionType.AUTH);
        account.getConnections().resume(AccountConnections.ConnectionType.REGISTER);
        account.getConnections().resume(AccountConnections.ConnectionType.LOG);
        // Registered at run time on the application, so the receiver lives as long as the process.
        // Newer Android delivers CONNECTIVITY_ACTION only to receivers registered this way.
        registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public LocalConfiguration getLocalConfiguration() {
        return localConfiguration;
    }

    public ApplicationComponent di() {
        return component;
    }

    private volatile boolean callPayload;
    private volatile boolean interrupt;
    private volatile boolean webRTCInitialized;
    private volatile Class<?> currentActivity;
    private final Map<String, Boolean> futures = new ConcurrentHashMap<>();

    /** Vibration for calls and messages, on unless the user turned it off. */
    public static boolean isVibrationEnable() {
        // Preferences are read on every call, and a missing key gives true.
        return app().getSharedPreferences("notification_settings", MODE_PRIVATE).getBoolean("vibration", true);
    }

    /** Whether any account has a pending (pushed) call. */
    public void setCallPayload(boolean callPayload) {
        this.callPayload = callPayload;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /** The screen the app shows (or returns to after a call). */
    public void setCurrentActivity(Class<?> activity) {
        currentActivity = activity;
    }

    /** The media engine is made once per process, before the first call screen. */
    public synchronized void initializeWebRTC() {
        // Only marks the flag; repeated calls leave it true.
        webRTCInitialized = true;
    }

    /** Pending tasks by tag: made, then activated, until removed. */
    public void makeFuture(String tag) {
        // putIfAbsent keeps an existing tag's state. After makeFuture and activateFuture the value
        // is true, and a second makeFuture leaves it true.
        futures.putIfAbsent(tag, false);
    }

    public void activateFuture(String tag) {
        // replace changes only an existing key, so activating a tag that was never made stores
        // nothing.
        futures.replace(tag, true);
    }

    public void removeFuture(String tag) {
        futures.remove(tag);
    }

    /** After a call taken by push while logged out: its connections close after the delay. */
    public void cleanAppAfterPushCallWithDelay(int delayMillis) {
        // The task runs on the main thread once the delay has passed.
        new Handler(getMainLooper()).postDelayed(() -> {
            // Checked when the task runs, not when it is posted, so logging in during the delay
            // keeps every connection open.
            if (isLogged()) return;
            for (Account account : accountManager.getAllAccounts()) {
                // The messages client is checked for null, since an account may not have one. The
                // SIP client is disconnected as returned.
                if (account.getConnections().getMessagesClient() != null) account.getConnections().getMessagesClient().disconnect();
                account.getConnections().getSipClient().disconnect();
            }
        }, delayMillis);
    }

    public AccountsManager getAccountManager() {
        return accountManager;
    }

    public Account getCurrentAccount() {
        return accountManager.getCurrentAccount();
    }

    /**
     * The server node from the settings (res/values/server.xml).
     */
    public String getNode() {
        // Read from the string resources on each call.
        return getString(R.string.server_node);
    }

    /**
     * A random id made on the first start and kept in the app's preferences.
     */
    public synchronized String getDeviceID() {
        // Synchronized, so concurrent first calls read or make one id.
        if (deviceID == null) {
            SharedPreferences preferences = getSharedPreferences("device", MODE_PRIVATE);
            deviceID = preferences.getString("uid", null);
            if (deviceID == null) {
                // A random UUID is 36 characters; removing its four dashes leaves 32 hex digits.
                deviceID = UUID.randomUUID().toString().replace("-", "");
                // apply writes in the background. The field already holds the id, so later calls
                // in this process skip the preferences.
                preferences.edit().putString("uid", deviceID).apply();
            }
        }
        return deviceID;
    }

    public String getPushID() {
        return pushID;
    }

    public void setPushID(String pushID) {
        this.pushID = pushID;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * True once the current account is logged in.
     */
    public boolean isLogged() {
        Account account = getCurrentAccount();
        // Before onCreate adds an account there is no current account, and that counts as not
        // logged in.
        return account != null && !account.isEmpty();
    }

    public boolean isPushClicked() {
        return pushClicked;
    }

    public void setPushClicked(boolean pushClicked) {
        this.pushClicked = pushClicked;
    }

    /**
     * The login a push opened the app for, if any.
     */
    public Optional getOptions() {
        return options;
    }

    public void addOptions(Optional options) {
        this.options = options;
    }
}

package im.sum.store;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.common.base.Optional;
import com.safeum.android.R;

import im.sum.connections.AccountConnections;
import im.sum.static_data.StaticData;

import java.util.UUID;

public class SUMApplication extends Application {

    private static SUMApplication instance;
    private static volatile boolean autoLoginEnabled = true;

    private AccountsManager accountManager;
    private String deviceID;
    private volatile String pushID;
    private volatile boolean busy;
    private volatile boolean pushClicked;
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
        instance = this;
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (versionName != null) {
                StaticData.setVersionName(versionName);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        accountManager = new AccountsManager();
        Account account = new Account(getNode());
        accountManager.addAccount(account);
        account.getConnections().resume(AccountConnections.ConnectionType.AUTH);
        account.getConnections().resume(AccountConnections.ConnectionType.REGISTER);
        account.getConnections().resume(AccountConnections.ConnectionType.LOG);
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
        return getString(R.string.server_node);
    }

    /**
     * A random id made on the first start and kept in the app's preferences.
     */
    public synchronized String getDeviceID() {
        if (deviceID == null) {
            SharedPreferences preferences = getSharedPreferences("device", MODE_PRIVATE);
            deviceID = preferences.getString("uid", null);
            if (deviceID == null) {
                deviceID = UUID.randomUUID().toString().replace("-", "");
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

/*
 * Shows the account's platform security switches and sends each change to the server as a
 * SetSecurityRequest built with the server public key. onCreate binds the views, fills buttonsList
 * with one ToggleButtonCollection per platform, draws the start state from the current Account
 * flags and only then attaches listeners. A tapped switch is mapped to an option flag by its label
 * text, makeSecureRequest sets the same flag on the Account and executes the request, and a
 * waiting dialog stays up until the callback dismisses it. If the server key is not known yet,
 * requests queue in requestsWaitingForKey until keyThread sees the key and sends them on the main
 * thread.
 */
package im.sum.viewer.settings.platform_security;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Optional;
import com.safeum.android.R;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.AutoLogin;
import im.sum.chat.BaseActivity;
import im.sum.crypto.CryptoParameters;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.data_types.api.security.SetSecurityRequest;
import im.sum.data_types.api.security.SetSecurityResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.settings.platform_security.device_manager.DeviceManagerActivity;

import java.util.ArrayList;

/**
 *  Description: This is View layer for Platform Security feature.
 */

@SuppressWarnings("FieldCanBeLocal, CanBeFinal")
public class PlatformSecurityActivity extends BaseActivity {

    private String TAG = PlatformSecurityActivity.class.getSimpleName();

    /**
     * Raw list of ToggleButtonCollection items, cast back at each use; setToggleCollectionList
     * fills it in the order WEB, WINDOWS 8, WINDOWS, WINDOWS PHONE, LINUX, ANDROID, IOS, MAC OS,
     * and it must be filled before any method that loops over it.
     */
    private ArrayList buttonsList = new ArrayList();
    /**
     * Holds the most recent waiting dialog; each startWaitingDialog call replaces it, and the
     * request callbacks dismiss whichever dialog it holds when they run.
     */
    private Dialog dialog;
    private AutoLogin autologin;
    /**
     * Non-null while a background thread waits for the server key; the thread clears it itself,
     * and onDestroy interrupts it.
     */
    private Thread keyThread;
    // Requests made while the server key is unknown, in the order made; sent once it arrives.
    private final ArrayList<Runnable> requestsWaitingForKey = new ArrayList<>();

    /**
     * Master switch: checked means every platform is allowed, and switchOn then disables the
     * per-platform table.
     */
    @BindView(R.id.platform_security_switch)
    ToggleButton mSwAll;

    /**
     * Auto-detect switch, sent as the AUTODETECT key.
     */
    @BindView(R.id.app_set_notifications_switch_auto_add_contacts)
    ToggleButton mTbAutodetectEnabled;

    @BindView(R.id.platform_security_webTb)
    ToggleButton webBtn;
    /**
     * The text of these label views is used as the platform key in toggleListener,
     * insertStartStateForElements, switchOff and makeSecureRequest, so a label string that changes
     * stops matching those comparisons.
     */
    @BindView(R.id.platform_security_tv_win8)
    TextView mTvWin8;
    @BindView(R.id.platform_security_tv_win)
    TextView mTvWin;
    @BindView(R.id.platform_security_tv_winphone)
    TextView mTvWinPhone;
    @BindView(R.id.platform_security_linux)
    ToggleButton mTbLinux;
    @BindView(R.id.platform_security_tv_linux)
    TextView mTvLinux;
    @BindView(R.id.platform_security_iv_winphone)
    ToggleButton mTbPhone;
    @BindView(R.id.platform_security_win)
    ToggleButton mTbWin;
    @BindView(R.id.platform_security_tb_win8)
    ToggleButton mTbWin8;
    @BindView(R.id.platform_security_ios)
    ToggleButton mTbIos;
    @BindView(R.id.platform_security_android)
    ToggleButton mTbAndroid;
    @BindView(R.id.platform_security_macos)
    ToggleButton mTbMacOs;
    /**
     * Marker images drawn over each platform button; setSelectedItem, switchOn and switchOff swap
     * their image and visibility.
     */
    @BindView(R.id.platform_security_android_select)
    ImageView mIvAndroid;
    @BindView(R.id.platform_security_IV_win8_select)
    ImageView mIvWin8;
    @BindView(R.id.platform_security_iv_win_select)
    ImageView mIvWin;
    @BindView(R.id.platform_security_winphone_select)
    ImageView mIvWinPhone;
    @BindView(R.id.platform_security_linux_select)
    ImageView mIvLinux;
    @BindView(R.id.platform_security_ios_select)
    ImageView mIvIos;
    @BindView(R.id.platform_security_macos_select)
    ImageView mIvMacOs;
    @BindView(R.id.platform_security_iv_web_select)
    ImageView mIvWeb;
    @BindView(R.id.platform_security_tv_web)
    TextView mTvWeb;
    @BindView(R.id.platform_security_tv_ios)
    TextView mTvIos;
    @BindView(R.id.platform_security_tv_android)
    TextView mTvAndroid;
    @BindView(R.id.platform_security_tv_macos)
    TextView mTvMacOs;

    /**
     * Bound back button; clicks reach back through the OnClick binding.
     */
    @BindView(R.id.platform_security_backbtn)
    ImageButton backBtn;

    /**
     * Any change of the auto-detect switch shows the waiting dialog and sends the new state at
     * once.
     */
    CompoundButton.OnCheckedChangeListener autoDetectListener = (buttonView, isChecked) -> {
        startWaitingDialog();
        sendSecurityRequest("AUTODETECT", isChecked);
    };

    /**
     * Shared by the per-platform buttons; finds the tapped item by comparing view ids against each
     * of the items in buttonsList.
     */
    CompoundButton.OnCheckedChangeListener toggleListener = (buttonView, isChecked) -> {
        for (int i = 0; i < buttonsList.size(); i++) {
            if (buttonView.getId() == ((ToggleButtonCollection) buttonsList.get(i)).getButton().getId()) {
                ToggleButtonCollection currentItemCollection = (ToggleButtonCollection) buttonsList.get(i);
                // Checking redraws the item as selected; setSelectedItem sets the button checked
                // again, which it already is, so the listener does not fire a second time.
                if (isChecked) {
                    setSelectedItem(currentItemCollection, View.VISIBLE);
                    startWaitingDialog();
                    sendSecurityRequest(currentItemCollection.getTextView().getText().toString(), isChecked);
                } else {
                    // A label cannot equal both WEB and ANDROID, so this test passes for every
                    // item and each uncheck sends a request and redraws the item as unselected.
                    if (!currentItemCollection.getTextView().getText().toString().equals("WEB") ||
                            !currentItemCollection.getTextView().getText().toString().equals("ANDROID")) {
                        startWaitingDialog();
                        sendSecurityRequest(currentItemCollection.getTextView().getText().toString(), isChecked);
                    setSelectedItem(currentItemCollection, View.INVISIBLE);
                }
            }
        }}
    };

    /**
     * Builds an explicit Intent for this screen for callers to start.
     */
    public static Intent getInstance(Context context) {
        Intent platformSecurityActivity = new Intent();
        platformSecurityActivity.setClass(context, PlatformSecurityActivity.class);
        return platformSecurityActivity;
    }

    @OnClick(R.id.platform_security_backbtn)
    public void back(View view) {
        onBackPressed();
    }

    /**
     * The start state is read from the current account, so the account must be loaded before this
     * screen opens.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.platform_security);
        // Binding must come before setToggleCollectionList, which reads the bound views.
        ButterKnife.bind(this);
        autologin = AutoLogin.getInstance();

        overridePendingTransition(R.anim.slide_from_login_to_main_activity_x_in,
                R.anim.slide_from_login_to_main_activity_x_out);
        Log.d(TAG, "WEB:" + getCurrentAccount().isWEB() + " Android:" + getCurrentAccount().isAndroid());
        // Builds buttonsList, which insertStartStateForElements and the switch handlers then loop
        // over.
        setToggleCollectionList();
        // The start state is set before the switches get their listeners, so it sends nothing.
        insertStartStateForElements();

        // Unlike the per-platform and auto-detect handlers, the master switch handler shows no
        // waiting dialog before sending ALL.
        mSwAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                switchOn();
            } else {
                switchOff();
            }
            sendSecurityRequest("ALL", isChecked);
        });
        mTbAutodetectEnabled.setOnCheckedChangeListener(autoDetectListener);
    }

    /**
     * Passes, for each platform, its button, marker and label plus four backgrounds: plain, press,
     * allenabled and allenabled_press.
     */
    private void setToggleCollectionList() {

        addToCollection(webBtn, mIvWeb, mTvWeb, R.drawable.icon_settings_web_1080,
                R.drawable.icon_settings_web_press_1080, R.drawable.icon_settings_web_allenabled_1080,
                R.drawable.icon_settings_web_allenabled_press_1080);

        addToCollection(mTbWin8, mIvWin8, mTvWin8, R.drawable.icon_settings_win8_1080,
                R.drawable.icon_settings_win8_press_1080, R.drawable.icon_settings_win8_allenabled_1080,
                R.drawable.icon_settings_win8_allenabled_press_1080);

        addToCollection(mTbWin, mIvWin, mTvWin, R.drawable.icon_settings_win_1080,
                R.drawable.icon_settings_win_press_1080, R.drawable.icon_settings_win_allenabled_1080,
                R.drawable.icon_settings_win_allenabled_press_1080);

        addToCollection(mTbPhone, mIvWinPhone, mTvWinPhone, R.drawable.icon_settings_winphone_1080,
                R.drawable.icon_settings_winphone_press_1080, R.drawable.icon_settings_winphone_allenabled_1080,
                R.drawable.icon_settings_winphone_allenabled_press_1080);

        addToCollection(mTbLinux, mIvLinux, mTvLinux, R.drawable.icon_settings_linux_1080,
                R.drawable.icon_settings_linux_press_1080, R.drawable.icon_settings_linux_allenabled_1080,
                R.drawable.icon_settings_linux_allenabled_press_1080);

        addToCollection(mTbAndroid, mIvAndroid, mTvAndroid, R.drawable.icon_settings_android_1080,
                R.drawable.icon_settings_android_press_1080, R.drawable.icon_settings_android_allenabled_1080,
                R.drawable.icon_settings_android_allenabled_press_1080);

        addToCollection(mTbIos, mIvIos, mTvIos, R.drawable.icon_settings_ios_1080,
                R.drawable.icon_settings_ios_press_1080, R.drawable.icon_settings_ios_allenabled_1080,
                R.drawable.icon_settings_ios_allenabled_press_1080);

        addToCollection(mTbMacOs, mIvMacOs, mTvMacOs, R.drawable.icon_settings_macos_1080,
                R.drawable.icon_settings_macos_press_1080, R.drawable.icon_settings_macos_allenabled_1080,
                R.drawable.icon_settings_macos_allenabled_press_1080);

    }

    /**
     * Chooses one of three start layouts from the six flags Windows, BlackBerry, WindowsPhone,
     * MacOS, Ios and Linux; the WEB and Android flags take part only in the mixed case. Example:
     * with only Windows and Linux set, neither all-true nor all-false holds, so the WINDOWS and
     * LINUX items are drawn selected and the other six unselected.
     */
    private void insertStartStateForElements() {
        // set for Enabled mode

            if (getCurrentAccount().isWindows() && getCurrentAccount().isBlackBerry() && getCurrentAccount().isWindowsPhone() && getCurrentAccount().isMacOS() && getCurrentAccount().isIos() && getCurrentAccount().isLinux()) {

                // All-on case: every item, WEB and ANDROID included, is checked while no listener
                // is attached, so nothing is sent, and this branch attaches toggleListener to none
                // of the items.
                for (ToggleButtonCollection currentItemCollection : (ArrayList<ToggleButtonCollection>) buttonsList) {
                    currentItemCollection.getButton().setChecked(true);
                }
                mSwAll.setChecked(true);

                // Redraws all items as allowed and disables the platform table, so single
                // platforms cannot be toggled while the master switch is on.
                switchOn();

            // set for Disable mode

            }else if (!getCurrentAccount().isWindows() && !getCurrentAccount().isBlackBerry() && !getCurrentAccount().isWindowsPhone() && !getCurrentAccount().isMacOS() && !getCurrentAccount().isIos() && !getCurrentAccount().isLinux()) {

            // All-off case: the mSwAll listener is not attached yet, so unchecking here sends no
            // request.
            mSwAll.setChecked(false);

                // switchOff also attaches toggleListener to every item except WEB and ANDROID.
                switchOff();

            // customize start state for elements

        }    else {
                // Mixed case: each label is matched against its account flag, and the item is
                // drawn selected or unselected accordingly.
                for (ToggleButtonCollection currentItemCollection : (ArrayList<ToggleButtonCollection>) buttonsList) {
                    String id = currentItemCollection.getTextView().getText().toString();

                    if (id.equals("WEB")) {
                        if (getCurrentAccount().isWEB()) {
                            setSelectedItem(currentItemCollection, View.VISIBLE);
                        } else {
                            setSelectedItem(currentItemCollection, View.INVISIBLE);
                        }
                    }
                    if (id.equals("WINDOWS 8")) {
                        // The WINDOWS 8 item reads the BlackBerry flag, matching the setBLB and
                        // setBlackBerry calls for this key in makeSecureRequest.
                        if (getCurrentAccount().isBlackBerry()) {
                            setSelectedItem(currentItemCollection, View.VISIBLE);
                        } else {
                            setSelectedItem(currentItemCollection, View.INVISIBLE);
                        }
                    }
                    if (id.equals("WINDOWS")) {
                        if (getCurrentAccount().isWindows()) {
                            setSelectedItem(currentItemCollection, View.VISIBLE);
                        } else {
                            setSelectedItem(currentItemCollection, View.INVISIBLE);
                        }
                    }
                    if (id.equals("WINDOWS\nPHONE")) {
                        if (getCurrentAccount().isWindowsPhone()) {
                            setSelectedItem(currentItemCollection, View.VISIBLE);
                        } else {
                            setSelectedItem(currentItemCollection, View.INVISIBLE);
                        }

                    }
                    if (id.equals("MAC OS")) {
                        if (getCurrentAccount().isMacOS()) {
                            setSelectedItem(currentItemCollection, View.VISIBLE);
                        } else {
                            setSelectedItem(currentItemCollection, View.INVISIBLE);
                        }
                    }
                    if (id.equals("IOS")) {
                        if (getCurrentAccount().isIos()) {
                            setSelectedItem(currentItemCollection, View.VISIBLE);
                        } else {
                            setSelectedItem(currentItemCollection, View.INVISIBLE);
                        }

                    }
                    if (id.equals("ANDROID")) {
                        if (getCurrentAccount().isAndroid()) {
                            setSelectedItem(currentItemCollection, View.VISIBLE);
                        } else {
                            setSelectedItem(currentItemCollection, View.INVISIBLE);
                        }
                    }
                    if (id.equals("LINUX")) {
                        if (getCurrentAccount().isLinux()) {
                            setSelectedItem(currentItemCollection, View.VISIBLE);
                        } else {
                            setSelectedItem(currentItemCollection, View.INVISIBLE);
                        }
                    }
                    // The listener is attached only after the item is drawn, so the setChecked
                    // calls inside setSelectedItem send nothing; WEB and ANDROID get no listener
                    // at all.
                    if (!currentItemCollection.getTextView().getText().toString().equals("WEB") &&
                            !currentItemCollection.getTextView().getText().toString().equals("ANDROID")) {
                        currentItemCollection.getButton().setOnCheckedChangeListener(toggleListener);
                    }
                }
            }

            // Runs in every case, before onCreate attaches autoDetectListener, so this setChecked
            // sends nothing.
            if (getCurrentAccount().isAutoDetectEnabled()) {
                mTbAutodetectEnabled.setChecked(true);

            } else {
                mTbAutodetectEnabled.setChecked(false);

            }


    }

    /**
     * Draws one item as selected or unselected and sets its checked state to match; any value
     * other than VISIBLE or INVISIBLE changes nothing.
     */
    private void setSelectedItem(ToggleButtonCollection toggleButtonItem, int state) {
        if (state == View.VISIBLE) {
            // The marker switches to the pressed allenabled icon and the label turns orange.
            toggleButtonItem.getImage().setImageResource(R.drawable.icon_settings_platform_allenabled_press_1080);
            toggleButtonItem.getImage().setVisibility(state);
            toggleButtonItem.getTextView().setTextColor(Color.parseColor("#ff6813"));
            toggleButtonItem.getButton().setBackgroundResource(toggleButtonItem.getImgActiveEnabled());
            toggleButtonItem.getButton().setChecked(true);
        }
        // Unselected: the marker is hidden and the label turns grey.
        if (state == View.INVISIBLE) {
            toggleButtonItem.getImage().setVisibility(state);
            toggleButtonItem.getButton().setBackgroundResource(toggleButtonItem.getImageActiveDisabled());
            toggleButtonItem.getTextView().setTextColor(Color.parseColor("#b1b0b6"));
            toggleButtonItem.getButton().setChecked(false);
        }
    }

    /**
     * Stores one platform's views and backgrounds as a single item at the end of buttonsList.
     */
    private void addToCollection(ToggleButton triggerElement, ImageView imageElement, TextView textElement,
                                 int imgInActiveDisable, int imgInActiveEnabled, int imgActiveDisable, int imgActiveEnabled) {

        ToggleButtonCollection itemCollection = new ToggleButtonCollection();
        itemCollection.setButton(triggerElement);
        itemCollection.setImage(imageElement);
        itemCollection.setTextView(textElement);
        // The parameter names and setters do not line up: the second argument, the press icon,
        // goes to setImgActiveEnabled, which setSelectedItem uses for a selected item, and the
        // fourth, the allenabled press icon, goes to setImgPassiveEnabled, which switchOn uses.
        itemCollection.setImageActiveDisable(imgInActiveDisable);
        itemCollection.setImgActiveEnabled(imgInActiveEnabled);
        itemCollection.setImagePassiveDisabled(imgActiveDisable);
        itemCollection.setImgPassiveEnabled(imgActiveEnabled);


        buttonsList.add(itemCollection);
    }

    /**
     * Builds a fresh untitled dialog on each call.
     */
    private void startWaitingDialog() {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_waiting_loading);
        // Touches outside cannot close it, so it stays up until a success or error callback
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Draws every item as allowed with the allenabled marker and pale orange text; it changes no
     * checked state and attaches no listeners.
     */
    private void switchOn() {

        View view =  this.findViewById(R.id.platform_security_table_of_os_buttons);
        // The argument is the enabled flag, so passing false disables the table and every view
        // inside it.
        blockElementsOnView(view, false);
        for (ToggleButtonCollection currentItemCollection : (ArrayList<ToggleButtonCollection>) buttonsList) {
            currentItemCollection.getButton().setBackgroundResource(currentItemCollection.getImgPassiveEnabled());
            currentItemCollection.getTextView().setTextColor(Color.parseColor("#ffd1b8"));
            currentItemCollection.getImage().setVisibility(View.VISIBLE);
            currentItemCollection.getImage().setImageResource(R.drawable.icon_settings_platform_allenabled_1080);

        }
    }

    /**
     * Re-enables the table and redraws items for the all-off state: WEB and ANDROID stay drawn as
     * selected, the rest are drawn unselected and unchecked.
     */
    private void switchOff() {

        View view = findViewById(R.id.platform_security_table_of_os_buttons);
        blockElementsOnView(view, true);
        for (ToggleButtonCollection currentItemCollection : (ArrayList<ToggleButtonCollection>) buttonsList) {
            // The listener is removed first so that the setChecked(false) below does not reach
            // toggleListener and send one request per platform on top of the ALL request.
            currentItemCollection.getButton().setOnCheckedChangeListener(null);
            if (currentItemCollection.getTextView().getText().toString().equals("WEB") ||
                    currentItemCollection.getTextView().getText().toString().equals("ANDROID")) {
                currentItemCollection.getImage().setImageResource(R.drawable.icon_settings_platform_allenabled_press_1080);
                currentItemCollection.getImage().setVisibility(View.VISIBLE);
                currentItemCollection.getButton().setBackgroundResource(currentItemCollection.getImgActiveEnabled());
                currentItemCollection.getTextView().setTextColor(Color.parseColor("#ff6813"));
            } else {
                currentItemCollection.getButton().setChecked(false);
                currentItemCollection.getImage().setVisibility(View.INVISIBLE);
                currentItemCollection.getButton().setBackgroundResource(currentItemCollection.getImageActiveDisabled());
                currentItemCollection.getTextView().setTextColor(Color.parseColor("#b1b0b6"));
            }
            // Reattached once the item is redrawn, so only later taps send requests.
            if (!currentItemCollection.getTextView().getText().toString().equals("WEB") &&
                    !currentItemCollection.getTextView().getText().toString().equals("ANDROID")) {
                currentItemCollection.getButton().setOnCheckedChangeListener(toggleListener);
            }
        }
    }

    /**
     * The os key is the label text of the tapped item, or ALL or AUTODETECT. If the server public
     * key is already known, the request goes out at once. Otherwise the request waits in
     * requestsWaitingForKey for a background thread that waits for the key. While that thread
     * exists, a second call starts no new thread: its request goes out with the first.
     */
    private void sendSecurityRequest(String os, boolean state) {

        // Reads the key from the account manager's current account each time, so a key that
        // arrives later is seen by the next call.
        Optional serverPublicKeyOptional = SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey();
        if (serverPublicKeyOptional.isPresent()) {
            makeSecureRequest((String) serverPublicKeyOptional.get(), os, state);
            return;
        }

        // The queued lambda reads the key again when it runs, which happens only after the key is
        // present. Example: two taps before the key arrives queue two lambdas and start one
        // thread, and both requests go out in tap order.
        requestsWaitingForKey.add(() -> makeSecureRequest(SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey().get(), os, state));
        if (keyThread == null) {
            // Polls the current account once every 1000 ms until the server key appears. It then
            // has the main thread send the waiting requests and clear keyThread, and interrupts
            // itself, so the outer loop ends. An interrupt during the sleep, as from onDestroy,
            // clears keyThread and returns without sending.
            keyThread = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    while (!SUMApplication.app().getAccountManager().getCurrentAccount().getServerPublicKey().isPresent()) {
                        try {
                            Log.d("ThreadTest", "sleep 1000");
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.d("ThreadTest", "interrupted");
                            Thread.currentThread().interrupt();
                            keyThread = null;
                            return;
                        }
                    }
                    Log.d("ThreadTest", "send altlogin");
                    // The queued requests and the clearing of keyThread run on the main thread,
                    // where the listeners also add to the list.
                    runOnUiThread(() -> {
                        for (Runnable request : requestsWaitingForKey) {
                            request.run();
                        }
                        requestsWaitingForKey.clear();
                        keyThread = null;
                    });
                    Thread.currentThread().interrupt();
                }
            });
            Log.d("ThreadTest", "start");
            keyThread.start();
        }
    }

    /**
     * Sets the flag for the given key on both the SecurityOption and the current Account, then
     * executes the request on the account's auth client; the Account flag is set before any reply
     * and is not reset on error.
     */
    private void makeSecureRequest(String serverPublicKey, String os, boolean state) {

        Account account = getCurrentAccount();
        CryptoParameters cryparam = new CryptoParameters();
        cryparam.setPublicJSONKey(serverPublicKey);

        SecurityOption securityOption = new SecurityOption();
        // A key with no case here, such as WEB or ANDROID, leaves the option and the Account
        // unchanged, yet the request is still built and sent.
        switch (os) {
            case "WINDOWS":
                securityOption.setWIN(state);
                account.setWindows(state);
                break;
            case "WINDOWS 8":
                securityOption.setBLB(state);
                account.setBlackBerry(state);
                break;
            case "WINDOWS\nPHONE":
                securityOption.setWPH(state);
                account.setWindowsPhone(state);
                break;
            case "MAC OS":
                securityOption.setMAC(state);
                account.setMacOS(state);
                break;
            case "IOS":
                securityOption.setIOS(state);
                account.setIos(state);
                break;
            // ALL sets all six platform flags, on both the option and the Account, to the same
            // value; the WEB, Android and auto-detect flags are left unchanged.
            case "ALL":
                securityOption.setWIN(state);
                securityOption.setBLB(state);
                securityOption.setWPH(state);
                securityOption.setMAC(state);
                securityOption.setIOS(state);
                securityOption.setLIN(state);

                account.setWindows(state);
                account.setBlackBerry(state);
                account.setWindowsPhone(state);
                account.setMacOS(state);
                account.setIos(state);
                account.setLinux(state);
                break;
            case "LINUX":
                securityOption.setLIN(state);
                account.setLinux(state);
                break;
            case "AUTODETECT":
                securityOption.setPolicyAutoDecetEnable(state);
                account.setAutoDetectEnabled(state);
                break;

        }
        // The request carries the option and the crypto parameters holding the server public key.
        AbstractJMessage request = new SetSecurityRequest(securityOption, cryparam);

        request.setCallBack(new AbstractInvoker() {
            @Override
            public void onSuccess(AbstractJMessage message) {
                // Each override casts the message to SetSecurityResponse and passes it to the
                // overload below; a message of another type would throw ClassCastException.
                onSuccess((SetSecurityResponse) message);
            }

            public void onSuccess(SetSecurityResponse response) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }

            @Override
            public void onError(AbstractJMessage message) {
                onError((SetSecurityResponse) message);
            }

            public void onError(SetSecurityResponse errorResponse) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                // An error also shows a short toast with the generic error string.
                SToast.showFast(getResources().getString(R.string.oops_something_wrong));
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                // On a timeout the same request is executed again on the auth client; no retry
                // count is kept here, so this repeats each time the timeout fires.
                request.execute(account.getConnections().getAuthClient());
            }
        });
        request.execute(account.getConnections().getAuthClient());
    }

    /**
     * Forwards to enableDisableView; the Boolean is unboxed, so null would throw
     * NullPointerException.
     */
    private void blockElementsOnView(View v , Boolean enabled) {
        enableDisableView(v, enabled);
    }

    /**
     * Sets the view first and then recurses depth-first into every child of a ViewGroup, so nested
     * rows are covered as well.
     */
    private void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Interrupts a waiting keyThread; if it is asleep, it clears keyThread and returns without
     * sending the queued requests.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(keyThread != null) {
            keyThread.interrupt();
        }
    }

    /**
     * Opens the device manager screen, started with the application context.
     */
    public void onDeviceManager(View view) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), DeviceManagerActivity.class);
        startActivity(intent);
    }
}

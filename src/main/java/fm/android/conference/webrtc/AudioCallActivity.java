/*
 * Runs the screen for one audio call, incoming or outgoing, ordinary or SIP, pushed or not. The
 * static builders pack the call details into Intent extras, and onCreate turns them into a
 * CallArgument, picks the account, registers its receivers and listeners, builds an
 * AudioCallPresenter and puts a ringing, outgoing or in-call fragment into R.id.fragment. The
 * accept button, engine callbacks through AudioCallListener and missed-call events from the event
 * bus set isCallAccepted and isButtonDeclined and swap in the AudioCallFragment. Hang-ups run
 * disconnectAndExit, which stores the call time, tells the presenter and finishes; onDestroy also
 * calls it after releasing receivers, audio and screen locks.
 */
package fm.android.conference.webrtc;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.google.common.eventbus.Subscribe;

import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.chat.Utils;
import im.sum.data_types.Contact;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.event.EventController;
import im.sum.notifications.NotificationsController;
import im.sum.notifications.Payload;
import im.sum.notifications.futuretask.CallFutureTask;
import im.sum.p2p.CallItem;
import im.sum.p2p.controllers.P2PController;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.CallListener;
import im.sum.permissions.PermissionHelper;
import im.sum.store.Account;
import im.sum.store.ApplicationCycle;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.SyncUtils;
import im.sum.utils.Log;

import java.util.TimerTask;

public class AudioCallActivity extends BaseActivity implements IncomingCallFragment.AcceptListener {
    public static final String TAG = AudioCallActivity.class.getSimpleName();
    /**
     * Set again in onCreate and cleared the first time MissedTimeListener counts a missed call, so
     * the calls counter rises at most once per activity.
     */
    private boolean isAcceptNotification = true;
    private CallArgument callArgument;
    private Account account;
    private AudioStreamManager audioManager;
    /**
     * Set by accept, acceptCall and the engine's onReady, cleared by decline and declineCall;
     * decides whether a SIP hang-up raises a missed-call notification and whether event 1 counts a
     * missed call.
     */
    private boolean isCallAccepted;
    private PhoneCallStateReceiver phoneStateReceiver;
    private MissedFinishReceiver missedCallReceiver;
    private RemoteByeListener remoteByeListener;
    private AudioCallListener audioCallListener;
    private AudioCallPresenter engineComponents;
    /**
     * Wraps a MissedTimerTask; MissedTimeListener starts, cancels or fires it from event-bus
     * actions.
     */
    private MissedTimeControl missedTimeControl;
    private MissedTimeListener missedTimeListener;
    private ScreenLocker screenLocker;
    private CallItem callItem;
    /**
     * True once the local user ends the call, which keeps disconnectAndExit from showing a SIP
     * missed-call notification.
     */
    boolean isButtonDeclined = false;

    /**
     * Outgoing SIP call: USER_LOGIN and RECEIVER_LOGIN both hold the dialed contact, and MyCall
     * true makes initiateCallParams show the outgoing fragment on the earpiece. SOURCES stores the
     * string form of the class, as Class.toString gives it.
     */
    public static Intent getSipOutIntent(String contact, Class<?> sources) {
        Log.d(TAG, "getSipOutIntent");
        Intent intent = new Intent(SUMApplication.app(), AudioCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("USER_LOGIN", contact);
        intent.putExtra("OPENED_FROM_BACKGROUND", ApplicationCycle.get().isBackground());
        intent.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", sources.toString());
        intent.putExtra("SIP_CALL", true);
        intent.putExtra("MyCall",true);
        intent.putExtra("RECEIVER_LOGIN", contact);
        intent.putExtra("CALL_TYPE", ChannelType.AUDIO_CALL);
        intent.putExtra("PUSH_CALL", false);
        return intent;
    }

    /**
     * Incoming SIP call: the payload travels as JSON, its sender becomes USER_LOGIN and its
     * receiver RECEIVER_LOGIN, and PUSH_CALL is copied from the payload. MyCall is false, so no
     * outgoing fragment is added.
     */
    public static Intent getSipInIntent(Payload payload, Class<?> sources, String contact) {
        Log.d(TAG, "getSipInIntent " + payload + " " + contact);
        Intent intent = new Intent(SUMApplication.app(), AudioCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PAYLOAD", payload.toJsonString());
        intent.putExtra("USER_LOGIN", payload.getSender());
        intent.putExtra("RECEIVER_LOGIN", payload.getReciever());
        intent.putExtra("OPENED_FROM_BACKGROUND", ApplicationCycle.get().isBackground());
        intent.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", sources.toString());
        intent.putExtra("SIP_CALL", true);
        intent.putExtra("PUSH_CALL", payload.isPushCall());
        intent.putExtra("MyCall",false);
        intent.putExtra("callid", payload.getCallId());
        return intent;
    }

    /**
     * Ordinary outgoing call; same extras as the SIP variant except SIP_CALL is false and
     * OPENED_FROM_BACKGROUND is not set.
     */
    public static Intent getOutIntent(String contact, Class<?> sources) {
        Log.d(TAG, "getOutIntent");
        Intent intent = new Intent(SUMApplication.app(), AudioCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MyCall",true);
        intent.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", sources.toString());
        intent.putExtra("USER_LOGIN", contact);
        intent.putExtra("RECEIVER_LOGIN", contact);
        intent.putExtra("SIP_CALL", false);
        intent.putExtra("CALL_TYPE", ChannelType.AUDIO_CALL);
        intent.putExtra("PUSH_CALL", false);
        return intent;
    }

    /**
     * Incoming call woken by a push: PUSH_CALL is always true and remove_account_after_call passes
     * the flag through for later use.
     */
    public static Intent getInPushedIntent(Payload payload, Class<?> sources, boolean removeAccount) {
        Log.d(TAG, "getInPushedIntent");
        Intent intent = new Intent(SUMApplication.app(), AudioCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("USER_LOGIN", payload.getSender());
        intent.putExtra("USER_LOGIN", payload.getSender());
        intent.putExtra("RECEIVER_LOGIN", payload.getReciever());
        intent.putExtra("PAYLOAD", payload.toJsonString());
        intent.putExtra("CALL_TYPE", ChannelType.AUDIO_CALL);
        intent.putExtra("PUSH_CALL", true);
        intent.putExtra("MyCall",false);
        intent.putExtra("OPENED_FROM_BACKGROUND", ApplicationCycle.get().isBackground());
        intent.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", sources.toString());
        intent.putExtra("remove_account_after_call", removeAccount);
        intent.putExtra("callid", payload.getCallId());
        // GROUP_ROOM_ID is only written when the payload carries a room id, so one-to-one calls
        // have no such extra.
        if ( payload.getRoomid() != null )
            intent.putExtra("GROUP_ROOM_ID", payload.getRoomid());
        return intent;
    }

    /**
     * Builds the same pushed intent and adds accept_call_now, for a call already answered from the
     * notification; onCreate then skips the ringing screen.
     */
    public static Intent getInPushedAcceptedIntent(Payload payload, Class<?> sources, boolean isRemove) {
        Log.d(TAG, "getInPushedAcceptedIntent");
        Intent intent = getInPushedIntent(payload, sources, isRemove);
        intent.putExtra("accept_call_now", true);
        intent.putExtra("callid", payload.getCallId());
        return intent;
    }

    /**
     * Incoming call raised from a message: USER_LOGIN is the given itemId and the receiver comes
     * from the message. No MyCall or PUSH_CALL extras are written, so boolean reads with a false
     * default see false.
     */
    public static Intent getInIntent(MessageData messageData, String itemId, Payload payload, Class<?> sources) {
        Log.d(TAG, "getInIntent");
        Intent intent = new Intent(SUMApplication.app(), AudioCallActivity.class);
        intent.putExtra("PAYLOAD", payload.toJsonString());
        intent.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", sources.toString());
        intent.putExtra("RECEIVER_LOGIN", messageData.getReceiver());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("USER_LOGIN", itemId);
        intent.putExtra("CALL_TYPE", ChannelType.AUDIO_CALL);
        intent.putExtra("OPENED_FROM_BACKGROUND", ApplicationCycle.get().isBackground());
        intent.putExtra("callid", payload.getCallId());
        return intent;
    }

    /**
     * Marks this activity as the running one for the notification controller; onDestroy points it
     * back at MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        NotificationsController.getInstance().updateActivityAppRunning(AudioCallActivity.class);
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    /**
     * Order matters here: the account must be chosen before MissedTimeListener and the presenter
     * are built, and the fragments and audio manager must exist before initiateCallParams uses
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        isAcceptNotification = true;
        isButtonDeclined = false;
        // Busy stays set for the activity's lifetime and is cleared in onDestroy.
        SUMApplication.app().setBusy(true);
        SUMApplication.app().initializeWebRTC();
        // Wakes the screen and lifts screen lock and keyguard so the call shows over a locked
        // device; onDestroy reverses both.
        screenLocker = new ScreenLocker(this, false);
        Utils.wakeUpScreen(this);
        screenLocker.screenUnlock();
        screenLocker.keyguardUnlock();
        missedCallReceiver = new MissedFinishReceiver();
        missedCallReceiver.register();
        remoteByeListener = new RemoteByeListener(this);
        remoteByeListener.register();
        // The timer task only runs once MissedTimeListener receives action 2 or 3.
        missedTimeControl = new MissedTimeControl(new MissedTimerTask());

        callArgument = CallArgument.fromIntent(getIntent());
        callItem = callArgument.getCallItem();

        boolean isIncoming = callArgument.getCallItem().isIncoming();

        Log.d(TAG, "Incoming: " + isIncoming);

        // For an incoming call the account is the one addressed by the receiver login, not
        // necessarily the current one, so a call to a second account lands there.
        if (isIncoming) {
            Log.d(TAG, "Incoming, setting  caller as " + callArgument.sender + ", callee as " + callArgument.receiver);
            account = SUMApplication.app().getAccountManager().getAccount(callArgument.receiver);
            account.getCallsController().setCaller(callArgument.sender);
            account.getCallsController().setCallee(callArgument.receiver);

        } else {
            account = SUMApplication.app().getAccountManager().getCurrentAccount();
            Log.d(TAG, "Outgoing call, setting caller as " + callArgument.sender + ", callee as " + account.getLogin());
            account.getCallsController().setCaller(callArgument.sender);
            account.getCallsController().setCallee(SUMApplication.app().getCurrentAccount().getLogin());
        }

        missedTimeListener = new MissedTimeListener(missedTimeControl, account, callItem);
        missedTimeListener.register();

        // The display name comes from the phone's contacts only when contact access was granted.
        if (SumContract.isAccessContacts()) {
            callItem.setDisplayName(SyncUtils.getContactDisplayNameByNumber(callItem.getOpponent()));
        }
        account.getCallsController().addItemCall(callItem);

        // Cleared again in onDestroy.
        account.getCallsController().setInAudioCall(true);

        audioCallListener = new AudioCallListener(this);

        // The presenter gets the listener so engine events come back into this activity.
        engineComponents = new AudioCallPresenter(account, callArgument, audioCallListener);
        Log.d(TAG, "at AudioCallActivity constructor, callArgument=[" + callArgument + "]");

        // An incoming call with a payload that is not yet answered shows the ringing screen and
        // checks for a missed state; an acceptNow call goes straight to the in-call fragment with
        // execution set. An outgoing call matches neither and gets its fragment in
        // initiateCallParams.
        if (callArgument.hasPayload() && !callArgument.acceptNow) {
            addIncomingCallFragment(callArgument);
            // Works right after adding because addIncomingCallFragment runs
            // executePendingTransactions, so the tag lookup already finds the fragment.
            getIncomingCallFragment().setAcceptListener(this);
            checkMissed();
        }

        if (callArgument.acceptNow) {
            addAudioCallFragment(callArgument);
            engineComponents.setExecution(true);
        }

        engineComponents.initialize();
        // Must come before initiateCallParams, which uses audioManager for outgoing calls.
        initAudioManager();

        initiateCallParams();

        // Asks for microphone access with request code 1008.
        PermissionHelper.getPermission(this, Manifest.permission.RECORD_AUDIO, 1008);
        // Also reset in onDestroy, bracketing the activity's lifetime.
        AudioStreamManager.resetBusyPendingFlag();
    }

    /**
     * Called from the ringing screen. The flag is set first so a later disconnect is not treated
     * as missed, and the fragment is swapped before the engine accepts so its callbacks find the
     * in-call fragment.
     */
    @Override
    public void accept() {
        Log.d("ACCEPTEDCALL", "ACCEPTED 1");
        isCallAccepted = true;
        replaceAudioTransactionFragment(callArgument);
        engineComponents.accept();
    }

    /**
     * Counts as a local cancel, so no SIP missed-call notification follows.
     */
    @Override
    public void decline() {
        Log.d(TAG, "direct decline");
        isCallAccepted = false;
        isButtonDeclined = true;
        disconnectAndExit(true);
    }

    /**
     * Can run more than once for a call, for example from a hang-up button and then from
     * onDestroy, so each step looks up fragments and checks for null rather than caching them.
     */
    public void disconnectAndExit(boolean isCanceled) {
        Log.d("MYMISSED", "disconnectAndExit");
        Log.d(TAG, "== disconnectAndExit ==");
        if (callArgument == null) {
            Log.d(TAG, "NULL Call argument!");
        }
        Log.d(TAG, "callArgument.isSipCall: " + callArgument.isSipCall);
        Log.d(TAG, "isCallAccepted: " + isCallAccepted);
        if (callArgument.payload != null) {
            Log.d(TAG, "callArgument.payload: " + callArgument.payload.toString());
            Log.d(TAG, "callArgument.payload.sender: " + callArgument.payload.getSender());
            Log.d(TAG, "callArgument.payload.receiver: " + callArgument.payload.getReciever());
        }
        // Example: a SIP call rings and the remote side hangs up, so onDispose arrives with
        // isCallAccepted and isButtonDeclined both false, and a missed-call notification is shown.
        if (callArgument.isSipCall && !isCallAccepted) {
            Log.d(TAG, "dreams come true, declined: " + isButtonDeclined);
            if (!isButtonDeclined)
                NotificationsController.getInstance().showMissedCall(callArgument.payload);
        }

        // Records which side ended the call before the presenter is told.
        callItem.setiCanceledCall(isCanceled);
        String duration = null;

        P2PController p2PController = account.getP2PController();
        if (p2PController != null)
            p2PController.stopSound();

        // Duration exists only when the in-call fragment does; a call never answered passes null
        // to the presenter.
        if (getAudioTransactionFragment() != null) {
            duration = getAudioTransactionFragment().getCallTime();
            callItem.setCallTime(duration);
        }

        if (engineComponents != null)
            engineComponents.disconnectAndExit(isCanceled, duration);
        if (getAudioTransactionFragment() != null)
            getAudioTransactionFragment().stop();

        Log.d(TAG, "line 324, callArgument.isPushedCall(): " + callArgument.isPushedCall() + " !app().isLogged(): " + !SUMApplication.app().isLogged());

        // A pushed call with no logged-in session schedules app cleanup after 1000 ms and removes
        // the whole task where API 21 or later allows it, otherwise just finishes; it returns
        // early.
        if (callArgument.isPushedCall() && !SUMApplication.app().isLogged()) {
            SUMApplication.app().cleanAppAfterPushCallWithDelay(1000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
            return;
        } else if (callArgument.isFromBackground()) {
            Log.d(TAG, "line 320 callArgument.isFromBackground()");
            finish();
        }
        // Skips a second finish when the background branch already finished.
        if (!isFinishing()) {
            finish();
        }

    }

    /**
     * Uses the shared AudioStreamManager instance; onDestroy closes it and drops the reference.
     */
    private void initAudioManager() {
        Log.d("SensorCallAlgorithm", "AudioCallActivity initAudioManager");
        audioManager = AudioStreamManager.getInstance();
        if (audioManager != null) {
            audioManager.init();
        }
    }

    /**
     * Registers the phone-state receiver and, for a call this side placed, sets earpiece audio and
     * shows the outgoing fragment.
     */
    private void initiateCallParams() {
        Log.d(TAG, "initiateCallParams");

        phoneStateReceiver = new PhoneCallStateReceiver();
        phoneStateReceiver.register();

        // The contact is only looked up for the log.
        if (getIntent().hasExtra("USER_LOGIN")) {
            String num = getIntent().getStringExtra("USER_LOGIN");
            Contact contact = account.getContact(num);
            Log.d(TAG, "contact (intent): " + contact);
        }

        if (getIntent().getBooleanExtra("MyCall",false)) {
            audioManager.setAudioDevice(AudioStreamManager.AudioDevice.EARPIECE);
            audioManager.setSpeaker(false);
            addOutFragment(callArgument);
        }
        // Removed after use so later reads of this intent no longer see an outgoing call.
        getIntent().removeExtra("MyCall");
    }

    /**
     * Group calls are checked by room id on the group controller, one-to-one calls by sender on
     * the P2P controller.
     */
    private void checkMissed() {
        if (callArgument != null) {
            Log.d(TAG, "checkMissed");
            if (!callArgument.hasGroup()) {
                Log.d(TAG, "checkMissed " + callArgument);
                account.getP2PController().checkMissed(callArgument.sender, ChannelType.AUDIO_CALL);
            } else {
                account.getGroupP2PController().checkMissed(callArgument.roomID, ChannelType.AUDIO_CALL);
            }
        }
    }

    /**
     * Returns early when the ringing fragment already exists, so it is never added twice; the
     * pending transaction is run at once so callers can find it by tag.
     */
    public void addIncomingCallFragment(CallArgument callArgument) {
        if (getIncomingCallFragment() != null) {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Bundle args = new Bundle();
            args.putParcelable(CallArgument.TAG, callArgument);
            IncomingCallFragment incomingCallFragment = new IncomingCallFragment();
            incomingCallFragment.setArguments(args);
            ft.add(R.id.fragment, incomingCallFragment, IncomingCallFragment.TAG);
            ft.commit();
            fragmentManager.executePendingTransactions();
            Log.d(TAG, "addIncomingCallFragment");
        }
    }

    /**
     * Adds without checking for an existing one, and the commit runs later, not at once.
     */
    public void addOutFragment(CallArgument callArgument) {
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Bundle args = new Bundle();
            args.putParcelable(CallArgument.TAG, callArgument);
            OutgoingCallFragment outgoingCallFragment = new OutgoingCallFragment();
            outgoingCallFragment.setArguments(args);
            fragmentTransaction.add(R.id.fragment, outgoingCallFragment, OutgoingCallFragment.TAG);
            fragmentTransaction.commit();
        }
    }

    /**
     * Adds rather than replaces, and the commit runs later, so a lookup right after may still
     * return null.
     */
    public void addAudioCallFragment(CallArgument callArgument) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Bundle args = new Bundle();
            args.putParcelable(CallArgument.TAG, callArgument);
            AudioCallFragment callFragment = new AudioCallFragment();
            callFragment.setArguments(args);
            ft.add(R.id.fragment, callFragment, AudioCallFragment.TAG);
            ft.commit();
        }
    }

    /**
     * A no-op when the in-call fragment already exists, so repeated calls from accept, onReady and
     * onStartConversationX build it only once. Replacing drops the ringing or outgoing fragment in
     * the container; commitAllowingStateLoss lets an engine callback swap it after state is saved,
     * and the pending transaction is run at once so the caller's next lookup sees it.
     */
    public void replaceAudioTransactionFragment(CallArgument callArgument) {
        if (getAudioTransactionFragment() != null) {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null && !isFinishing()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            AudioCallFragment callFragment = new AudioCallFragment();
            Bundle args = new Bundle();
            args.putParcelable(CallArgument.TAG, callArgument);
            callFragment.setArguments(args);
            transaction.replace(R.id.fragment, callFragment, AudioCallFragment.TAG);
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Returns null while the ringing fragment is not in the manager.
     */
    public IncomingCallFragment getIncomingCallFragment() {
        return (IncomingCallFragment) getFragmentManager().findFragmentByTag(IncomingCallFragment.TAG);
    }

    /**
     * Returns null until an in-call fragment has been added or swapped in.
     */
    public AudioCallFragment getAudioTransactionFragment() {
        return (AudioCallFragment) getFragmentManager().findFragmentByTag(AudioCallFragment.TAG);
    }

    /**
     * Ends with disconnectAndExit(true), so the presenter is told even when the activity was
     * finished by MissedTimerTask or by the system.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationsController.getInstance().updateActivityAppRunning(MainActivity.class);
        account.getCallsController().setInAudioCall(false);
        Log.d(TAG, "onDestroy");
        Log.d("MissedFinishReceiver", "onDestroy");
        unregisterReceivers();
        SUMApplication.app().setBusy(false);
        // Drops any pending call future task registered with the application.
        SUMApplication.app().removeFuture(CallFutureTask.TAG);
        SoundsPlayer.getInstance().playFinishCall();
        screenLocker.keyguardLock();
        screenLocker.cancelScreenUnlock();
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
        if (audioCallListener != null) {
            audioCallListener.onDestroyActivity();
        }
        Log.d("PinConfiguration", "AudioCallActivity disconnectAndExit 275");
        disconnectAndExit(true);
        AudioStreamManager.resetBusyPendingFlag();
    }

    /**
     * Each helper tracks its own registered flag, so unregistering one that never registered, or
     * twice, does nothing.
     */
    private void unregisterReceivers() {
        if (missedCallReceiver != null) {
            missedCallReceiver.unregister();
        }
        if (remoteByeListener != null) {
            remoteByeListener.unregister();
        }
        if (phoneStateReceiver != null) {
            phoneStateReceiver.unregister();
        }
        if (missedTimeListener != null) {
            missedTimeListener.unregister();
        }
    }

    /**
     * Only sets the flags; the caller must still disconnect.
     */
    public void declineCall() {
        isButtonDeclined = true;
        isCallAccepted = false;
    }

    /**
     * Starts the in-call timer on the existing fragment, or swaps the fragment in first and starts
     * it if the swap produced one.
     */
    public void acceptCall() {
        isCallAccepted = true;
        Log.d(TAG, "AcceptCall");
        if (getAudioTransactionFragment() != null) {
            getAudioTransactionFragment().onStartConversationX();
        } else {
            replaceAudioTransactionFragment(callArgument);
            if (getAudioTransactionFragment() != null)
                getAudioTransactionFragment().onStartConversationX();
        }
    }

    /**
     * A local hang-up always counts as canceled by this side, and raises no SIP missed-call
     * notification.
     */
    public final View.OnClickListener cancelListener = v -> {
        isButtonDeclined = true;
        disconnectAndExit(true);
    };

    /**
     * Fires the missed timer at once before hanging up, so the presenter records a missed call and
     * then the call is disconnected as canceled.
     */
    public final View.OnClickListener missedCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick");
            missedTimeControl.missedNow();
            isButtonDeclined = true;
            disconnectAndExit(true);
        }
    };

    /**
     * Volume up silences the ringing sound and consumes the key; any other key returns false
     * whatever the superclass returned.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        super.onKeyUp(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                SoundsPlayer.getInstance().stopSound();
                return true;
            default:
                return false;
        }
    }

    /**
     * Volume down behaves like volume up in onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                SoundsPlayer.getInstance().stopSound();
                return true;
            default:
                return false;
        }
    }

    /**
     * On the missed-call broadcast it marks the call item as no longer active and refreshes the
     * calls list; it does not close the screen.
     */
    final class MissedFinishReceiver extends BroadcastReceiver {
        private boolean isRegister;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "MissedFinishReceiver: type: " + intent.getType());
            Log.d("MissedAlgorithm", "onReceive");
            if (callItem != null) {
                callItem.setCallStatus(false);
                account.getCallsController().notifyAdapter();
            }
        }

        /**
         * The flag keeps the receiver from being registered twice.
         */
        public void register() {
            Log.d("MissedAlgorithm", "register");
            if (!isRegister) {
                isRegister = true;
                registerReceiver(this, new IntentFilter(" im.sum.notifications.gcmhandlers.CallGCMHandler.ACTION_MISSED"));
            }
        }

        public void unregister() {
            Log.d("MissedAlgorithm", "unregister");
            if (isRegister) {
                isRegister = false;
                unregisterReceiver(this);
            }
        }
    }

    /**
     * Runs when the missed timer fires: the presenter records a missed call and the activity
     * finishes, after which onDestroy disconnects.
     */
    final class MissedTimerTask extends TimerTask {
        @Override
        public void run() {
            engineComponents.missCall();
            finish();
        }
    }

    /**
     * When a phone call starts, the remote side is sent a hold message before local audio pauses;
     * when it ends, a resume message comes before local audio restarts.
     */
    final class PhoneCallStateReceiver extends PhoneStateHandler {
        private boolean isRegister;

        @Override
        void onStart() {
            Log.d(TAG, "PhoneCallStateReceiver onStart");
            if (engineComponents != null) {
                engineComponents.sendHoldCallMessage();
                engineComponents.onPhoneCallStart();
            }
        }

        @Override
        void onFinish() {
            Log.d(TAG, "PhoneCallStateReceiver onFinish");
            if (engineComponents != null) {
                engineComponents.sendResumeCallMessage();
                engineComponents.onPhoneCallFinish();
            }
        }

        /**
         * The flag keeps the receiver from being registered twice.
         */
        public void register() {
            if (!isRegister) {
                isRegister = true;
                registerReceiver(this, new IntentFilter("fm.android.conference.webrtc.CALL_ACTION"));
            }
        }

        public void unregister() {
            if (isRegister) {
                isRegister = false;
                unregisterReceiver(this);
            }
        }
    }

    /**
     * Receives engine callbacks and forwards them into the activity and its in-call fragment.
     */
    final class AudioCallListener extends CallListener {

        public AudioCallListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onDispose(boolean isCanceled) {
            Log.d(TAG, "onDispose: isLocalDispose=" + isCanceled);
            // Switched to the UI thread because disconnectAndExit touches fragments and finishes
            // the activity.
            AudioCallActivity.this.runOnUiThread(() -> {
                Log.d("PinConfiguration", "AudioCallActivity disconnectAndExit 527");
                AudioCallActivity.this.disconnectAndExit(isCanceled);
            });
        }

        @Override
        protected void onReady(String msg) {
            Log.d(TAG, "onReady " + msg);
            Log.d("ACCEPTEDCALL", "onReady");
            // Marks the call accepted, makes sure the in-call fragment exists, then hands it the
            // message.
            isCallAccepted = true;
            if (getAudioTransactionFragment() == null) {
                replaceAudioTransactionFragment(callArgument);
            }
            if (getAudioTransactionFragment() != null)
                getAudioTransactionFragment().onReady(msg);
        }

        @Override
        protected void onStartConversationX() {
            if (getAudioTransactionFragment() != null) {
                getAudioTransactionFragment().onStartConversationX();
            } else {
                replaceAudioTransactionFragment(callArgument);
                if (getAudioTransactionFragment() != null)
                    getAudioTransactionFragment().onStartConversationX();
                Log.d(TAG, "Delayed starting chronometer");
            }
        }

        /**
         * Removes the participant with this id from the in-call participants list, if that
         * fragment is showing.
         */
        @Override
        protected void onFinishCall(String id) {
            if (getAudioTransactionFragment() != null)
                getAudioTransactionFragment().getAudioParticipantsFragment().onParticipantLeft(id);
        }

        /**
         * Stops the in-call fragment's reconnect waiter while the activity is being destroyed.
         */
        public void onDestroyActivity() {
            if ( getAudioTransactionFragment() != null )
                getAudioTransactionFragment().stopReconnectWaiter();
        }

    }

    /**
     * Receives Integer actions posted on the event bus: 1 cancels the missed timer and may count a
     * missed call, 2 starts the timer, 3 fires it at once. Other values do nothing.
     */
    class MissedTimeListener {

        private final MissedTimeControl control;
        private Account account;
        private CallItem callItem;
        private boolean isRegister;

        public MissedTimeListener(MissedTimeControl control, Account account, CallItem callItem) {
            this.control = control;
            this.account = account;
            this.callItem = callItem;
        }

        @Subscribe
        public void onEvent(Integer action) {
            Log.d(TAG, "onEvent");
            Log.d("MYMISSED", "onEvent");
            MessageData messageData = new MessageData();
            switch (action) {
                case 1:
                    control.cancel();
                    Log.d("ACCEPTEDCALL", "onEvent 1");
                    // Example: an incoming call not canceled here and never accepted gets event 1,
                    // so its status turns false, the list refreshes and, the first time only, the
                    // counter rises and MainActivity is told to update calls.
                    if ( !callItem.isiCanceledCall() && callItem.isIncoming() && !isCallAccepted ) {
                        Log.d(TAG, "MissedTimeListener 1 onEvent " + action);
                        messageData.setSender(callItem.getOpponent());
                        messageData.setReceiver(account.getLogin());
                        if ( callItem != null ) {
                            callItem.setCallStatus(false);
                            account.getCallsController().notifyAdapter();
                        }
                        if (isAcceptNotification) {
                            isAcceptNotification = false;
                            account.getCallsController().incrementCallsCount();
                            SUMApplication.app().sendBroadcast(new Intent("im.sum.chat.MainActivity.UpdateCalls"));
                        }
                    }
                    break;
                case 2:
                    control.start();
                    break;
                case 3:
                    control.missedNow();
                    Log.d(TAG, "MissedTimeListener onEvent " + action);
                    messageData.setSender(callItem.getOpponent());
                    messageData.setReceiver(account.getLogin());
                    break;
            }
        }

        /**
         * The flag keeps this listener from being registered with the event controller twice.
         */
        public void register() {
            if (!isRegister) {
                isRegister = true;
                EventController.getInstance().register(this);
            }
        }

        public void unregister() {
            if (isRegister) {
                isRegister = false;
                EventController.getInstance().unregister(this);
            }
        }
    }
}

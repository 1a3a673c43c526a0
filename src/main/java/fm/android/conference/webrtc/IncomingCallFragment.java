/*
 * Shows the incoming-call screen and turns the user's answer into call actions. onCreate checks
 * once whether another call is already in communication and stores that in isOtherCallActive. It
 * picks the earpiece if so, or the speakerphone if not. onCreateView reads the call payload from
 * the arguments, binds the views and calls init. init resolves the account, fills in names and
 * avatars, and rings or vibrates based on the stored flag. The accept and decline buttons forward
 * to the hosting AudioCallActivity, stop the ringtone and notify an optional AcceptListener. Both
 * declineCall and onDestroy use the account that init set, so they need onCreateView to have run
 * first.
 */
package fm.android.conference.webrtc;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.connections.AccountConnections;
import im.sum.connections.SipClient;
import im.sum.controllers.VibrationController;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.event.EventController;
import im.sum.notifications.Payload;
import im.sum.notifications.futuretask.CallFutureTask;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.SyncUtils;
import im.sum.utils.CallsUtils;
import im.sum.utils.Log;

public class IncomingCallFragment extends Fragment {

    public static final String TAG = IncomingCallFragment.class.getCanonicalName();

    /**
     * Set from the CallArgument in onCreateView and checked for null there; initializeComponent
     * and accept both read it.
     */
    private Payload payload;
    /**
     * Resolved in init. declineCall and onDestroy dereference it without a null check.
     */
    private Account account;
    private Drawable receiverAvatar;
    private Drawable senderAvatar;
    private ScreenLocker screenLocker;
    private SoundsPlayer soundPlayer;
    private AudioStreamManager audioStreamManager;
    private AcceptListener acceptListener;
    private Unbinder unbinder;
    private SumOutBoxCallIndicator sumOutBoxCallIndicator;

    /**
     * Captured once in onCreate, so later changes in call state are not reflected in ringing or
     * resume vibration.
     */
    private boolean isOtherCallActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sumOutBoxCallIndicator = new SumOutBoxCallIndicator();
        isOtherCallActive = sumOutBoxCallIndicator.isInCommunication();
        audioStreamManager = AudioStreamManager.getInstance();
        Log.d("SoundSpeakerLoad", TAG + " onCreate isUsingEarpriece " + sumOutBoxCallIndicator.isInCommunication());
        Log.d(TAG, "onCreate isInCommunication:[" + sumOutBoxCallIndicator.isInCommunication() + "]");
        // When another call is already in communication, audio goes to the earpiece; otherwise it
        // goes to the speakerphone.
        if (!sumOutBoxCallIndicator.isInCommunication()) {
            Log.d("SoundSpeakerLoad", TAG + " onCreate setAudioDevice AudioDevice.SPEAKER_PHONE");
            audioStreamManager.setAudioDevice(AudioStreamManager.AudioDevice.SPEAKER_PHONE);
            Log.d(TAG, "onCreate AudioStreamManager.AudioDevice.SPEAKER_PHONE");
        } else {
            Log.d("SoundSpeakerLoad", TAG + " onCreate setAudioDevice AudioDevice.EARPIECE");
            audioStreamManager.setAudioDevice(AudioStreamManager.AudioDevice.EARPIECE);
            Log.d(TAG, "onCreate AudioStreamManager.AudioDevice.EARPIECE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("SoundSpeakerLoad", TAG + " onCreateView ");
        screenLocker = new ScreenLocker(getActivity(), false);
        // The arguments must hold a CallArgument under CallArgument.TAG; if none is present,
        // callArgument is null and the next line throws.
        CallArgument callArgument = getArguments().getParcelable(CallArgument.TAG);
        payload = callArgument.payload;
        Log.d(TAG, "line 100: " + callArgument.payload.toString());
        // Throws NullPointerException on a null payload before any view is inflated, so init never
        // sees a null payload.
        payload = Preconditions.checkNotNull(payload);
        View rootView = inflater.inflate(R.layout.fragment_incoming_call, null);
        // Binding must happen before init, because initializeComponent and init write into the
        // bound ImageView and TextView fields.
        unbinder = ButterKnife.bind(this, rootView);
        init(rootView);
        // Posts event code 2 when the screen is built; accept and destroy post code 1.
        EventController.getInstance().post(2);
        return rootView;
    }

    /**
     * Order: the activity accepts first, then the ringtone stops. accept() handles the future task
     * for non-push calls, then event 1 is posted and the listener, if set, is told last.
     */
    @OnClick(R.id.accept_call)
    void acceptCall() {
        ((AudioCallActivity) getActivity()).acceptCall();
        Log.d("ParcelableTest", "(AudioCallActivity) getActivity()).acceptCall();");
        stopSound();
        accept();
        EventController.getInstance().post(1);
        if (acceptListener != null) {
            acceptListener.accept();
        }
    }

    @OnClick(R.id.decline_call)
    void declineCall() {
        ((AudioCallActivity) getActivity()).declineCall();
        stopSound();
        if (acceptListener != null) {
            acceptListener.decline();
        }
        Log.d("p2p", "OnDecline incomingCallActivity");
        // Clears both the audio and video in-call flags, whichever kind of call this was.
        account.getCallsController().setInAudioCall(false);
        account.getCallsController().setInVideoCall(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("SoundSpeakerLoad", TAG + " onResume isUsingEarprice:" + sumOutBoxCallIndicator.isInCommunication());
        Log.d("SensorCallAlgorithm", "IncomongCallFragment onStart isUsingEarprice " + sumOutBoxCallIndicator.isInCommunication());
        // Vibrates again on every resume while another call was active at creation, since no
        // ringtone plays in that case.
        if (isOtherCallActive)
            VibrationController.getInstance().vibrate(200);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound view fields. Calling unbind a second time throws IllegalStateException.
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs even after accept or decline, so stopSound may be called more than once for the
        // same call; the keyguard is re-locked after being unlocked in init.
        stopSound();
        screenLocker.keyguardLock();
        EventController.getInstance().post(1);
        Log.d("p2p", "OnDestroy incomingCallActivity");
        account.getCallsController().setInAudioCall(false);
        account.getCallsController().setInVideoCall(false);
    }

    private void stopSound() {
        soundPlayer.stopSound();
    }

    private void init(View rootView) {
        // A viable call account from CallsUtils is preferred; if it returns null, the
        // application's current account is used.
        account = CallsUtils.getInstance().getViableCallAccount();
        if (account == null)
            account = SUMApplication.app().getAccountManager().getCurrentAccount();
        soundPlayer = SoundsPlayer.getInstance();
        screenLocker.keyguardUnlock();
        initializeComponent();
        Utils.wakeUpScreen(getActivity());
        // Three circle drawables are stacked into a TransitionDrawable, and startTransition(1000)
        // runs the crossfade over 1000 ms.
        Drawable[] layers = new Drawable[3];
        layers[0] = rootView.getResources().getDrawable(R.drawable.circle_scale1_incoming);
        layers[1] = rootView.getResources().getDrawable(R.drawable.circle_scale2_incoming);
        layers[2] = rootView.getResources().getDrawable(R.drawable.circle_scale3_incoming);
        TransitionDrawable crossfader = new TransitionDrawable(layers);
        mIvCall.setImageDrawable(crossfader);
        crossfader.startTransition(1000);
        // Ring only when no other call is active, otherwise just vibrate
        if (!isOtherCallActive)
            soundPlayer.playRingtone();
        else VibrationController.getInstance().vibrate(200);
    }

    /**
     * Fills the two name labels and two avatars. For a group call, the sender side shows the group
     * icon and the room name, which stays null if the group is unknown. The receiver side shows
     * the receiver's local nick or raw id. For a one-to-one call, the sender is registered as the
     * SIP opponent and avatars come from storage. If the account has no connections, both labels
     * stay null.
     */
    private void initializeComponent() {
        String senderLogin = null;
        String receiverLogin = null;
        if (payload.isGroup()) {
            senderAvatar = Resources.Avatar.GROUP;
            receiverAvatar = Utils.getAvatarFromStorage(payload.getReciever());
            GroupData groupdata = account.getGroup(payload.getRoomid());
            if (groupdata != null)
                receiverLogin = groupdata.getRoomName();
            Account acc = SUMApplication.app().getAccountManager().getAccount(payload.getReciever());
            senderLogin = receiverLogin;
            // Example: room "Team" with receiver "bob", who has no local account. senderLogin
            // becomes "Team" and receiverLogin becomes "bob".
            receiverLogin = acc != null ? acc.getRealNick() : payload.getReciever();
        } else {
            AccountConnections accountConnections = account.getConnections();
            if (accountConnections != null) {
                SipClient sipClient = accountConnections.getSipClient();
                if (sipClient != null)
                    sipClient.setCurrentCallOpponent(payload.getSender());
                senderAvatar = Utils.getAvatarFromStorage(payload.getSender());
                receiverAvatar = Utils.getAvatarFromStorage(payload.getReciever());
                Log.d(TAG, "Payload: " + payload);
                Account acc = SUMApplication.app().getAccountManager().getAccount(payload.getReciever());
                if (acc != null) {
                    receiverLogin = acc.getRealNick();
                    Contact contact = acc.getContact(payload.getSender());
                    if (contact != null) {
                        // Picks the first non-null of the stored avatar, the contact's avatar and
                        // SMALL_WHITE. This fallback only applies when the sender is a known
                        // contact.
                        senderAvatar = Optional.fromNullable(senderAvatar)
                                .or(Optional.fromNullable(contact.getAvatar()))
                                .or(Resources.Avatar.SMALL_WHITE);
                        senderLogin = contact.getDisplayName();
                    } else {
                        senderLogin = payload.getSender();
                    }
                } else {
                    receiverLogin = payload.getReciever();
                    senderLogin = payload.getSender();
                }


            }
        }
        mSenderAvatar.setImageDrawable(senderAvatar);
        // The receiver avatar falls back to the resolved account's own avatar when storage has
        // none.
        mReceiverAvatar.setImageDrawable(Optional.fromNullable(receiverAvatar).or(account.getAvatar()));
        // When SumContract.isAccessContacts() is true, a device contact name matched by the
        // sender's number replaces the label; a null lookup keeps the earlier one.
        if (SumContract.isAccessContacts()) {
            String senderDisplayName = SyncUtils.getContactDisplayNameByNumber(payload.getSender());
            if (senderDisplayName != null)
                senderLogin = senderDisplayName;
        }
        mSenderLogin.setText(senderLogin);
        mReceiverOwnerLogin.setText(receiverLogin);
    }

    /**
     * Filled by IncomingCallFragment_ViewBinding and set back to null on unbind.
     */
    @BindView(R.id.sender_avatar)
    ImageView mSenderAvatar;
    @BindView(R.id.reciever_avatar)
    ImageView mReceiverAvatar;
    @BindView(R.id.iv_call)
    ImageView mIvCall;
    @BindView(R.id.receiver_login)
    TextView mReceiverOwnerLogin;
    @BindView(R.id.sender_login)
    TextView mSenderLogin;
    @BindView(R.id.accept_call)
    Button mAcceptButton;
    @BindView(R.id.decline_call)
    Button mDeclineButton;

    /**
     * Optional. Both click handlers null-check it, so it may be set or left unset at any time.
     */
    public void setAcceptListener(AcceptListener l) {
        acceptListener = l;
    }

    /**
     * For a non-push call, activates the CallFutureTask future, sets the push-clicked flag and
     * creates the future, in that order. For a push call it only stops the sound.
     */
    private void accept() {
        if (!payload.isPushCall()) {
            SUMApplication.app().activateFuture(CallFutureTask.TAG);
            SUMApplication.app().setPushClicked(true);
            SUMApplication.app().makeFuture(CallFutureTask.TAG);
        }
        stopSound();
    }

    /**
     * Callback for the outcome of the incoming call; exactly one of its methods runs per button
     * press.
     */
    public interface AcceptListener {
        public void accept();

        public void decline();
    }
}

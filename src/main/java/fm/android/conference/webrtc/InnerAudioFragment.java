/*
 * Shows the in-call audio screen. It resolves the account, inflates a light-themed layout, finds
 * the views and fills in names and avatars. It also wires the DTMF, speaker, microphone,
 * participants and cancel controls. startCallChronometer can run before the view exists; it then
 * stores a flag and a start time, and onCreateView applies them. Taps on the participants button
 * and on the background send broadcasts to AudioCallFragment.TAG, with slider action 1 and 0
 * respectively. onDestroy re-locks the keyguard, releases the DTMF keyboard and resets the pending
 * chronometer state.
 */
package fm.android.conference.webrtc;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import fm.android.conference.webrtc.animation.CallKeyboardAnimator;

import im.sum.chat.ImageManager;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.connections.AccountConnections;
import im.sum.connections.SipClient;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.SyncUtils;
import im.sum.systemevent.eventhandlers.BaseHandler;
import im.sum.utils.Log;
import im.sum.viewer.calls.DtmfKeyboardView;

public class InnerAudioFragment extends Fragment {
    public static final String TAG = "InnerAudioFragment";
    /**
     * Its checked state decides whether the DTMF keyboard is animated in or out.
     */
    private ToggleButton mTbDtmf;
    private View mDtmfKeyboard;
    private Button mBtnCancel;
    private ImageButton mIbParticipants;
    private ImageView mIvAvaOpponentMain;
    private ImageView mIvMyAvatarCallMain;
    private TextView mTvOpponentLoginMain;
    private TextView mTvMyLoginCallMain;
    private TextView mTextEncrypting;
    private Chronometer chronometer;
    /**
     * While the DTMF keyboard is open, it mirrors the chronometer text; otherwise it shows the
     * encrypted-call label.
     */
    TextView mTvEncryptedCall;
    private ToggleButton mMicrophoneButton;
    private ToggleButton mSpeakerButton;
    private LinearLayout mLlCallFunctions;
    private View mFlChronometer;
    private TextView mTvCallingTo;
    private AudioCallActivity activity;
    private Account account;
    private CallArgument callArgument;
    private ScreenLocker screenLocker;
    private AudioStreamManager audioManager;
    /**
     * Receives events under this fragment's TAG and shows "Timeout" in mTextEncrypting; stop() is
     * called once the chronometer starts.
     */
    private ReconnectWaiter callReconnector;
    private CallKeyboardAnimator callKeyboardAnimator;
    private DtmfKeyboardView dtmfKeyboardView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "--- onCreateView --- ");
        // The inflater is cloned with this themed context, so the layout always inflates with the
        // device-default light, no-action-bar theme whatever the activity's theme.
        Context context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        inflater = inflater.cloneInContext(context);
        audioManager = AudioStreamManager.getInstance();
        callReconnector = new ReconnectWaiter();
        // The host must be an AudioCallActivity; init reads its cancelListener.
        activity = (AudioCallActivity) getActivity();
        callArgument = getArguments().getParcelable(CallArgument.TAG);
        screenLocker = new ScreenLocker(getActivity(), false);
        // For the user's own call, the current account is used; otherwise the account registered
        // for the receiver is used.
        if (callArgument.isMyCall) {
            account = SUMApplication.app().getCurrentAccount();
        } else {
            account = SUMApplication.app().getAccountManager().getAccount(callArgument.receiver);
        }
        Log.d(TAG, "Acc: " + account + " + callArgument: " + callArgument.toString());
        View rootView = inflater.inflate(R.layout.fragment_inner_call, null);
        // init must run before initView because initView writes into the views init finds.
        // callKeyboardAnimator is created afterwards, but only the DTMF click lambda uses it.
        init(rootView);
        initView(callArgument);
        screenLocker.keyguardUnlock();
        callKeyboardAnimator = new CallKeyboardAnimator(mLlCallFunctions, mFlChronometer, mDtmfKeyboard);

        dtmfKeyboardView = new DtmfKeyboardView(mDtmfKeyboard);
        // The call may have been connected before the view existed
        if (startChronometerFlag) {
            Log.d(TAG, "Need to start a chronometer here");
            // The base is the moment startCallChronometer ran, so elapsed time counts from
            // connection. Example: connected at elapsed 10000 ms and view built at 13000 ms, the
            // display starts at 00:03.
            chronometer.setBase(initialTimerValue);
            chronometer.start();
            mTextEncrypting.setVisibility(View.GONE);
            chronometer.setVisibility(View.VISIBLE);
            callReconnector.stop();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "--- onDestroy --- ");
        super.onDestroy();
        screenLocker.keyguardLock();
        if (dtmfKeyboardView != null) {
            dtmfKeyboardView.release();
        }
        // Resetting these stops a stale pending start from being applied if onCreateView runs
        // again on this instance.
        startChronometerFlag = false;
        initialTimerValue = 0L;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "--- onResume --- ");
        super.onResume();
        // chronometer is non-null here because onCreateView runs before onResume.
        chronometer.refreshDrawableState();
    }

    void init(View rootview) {
        Log.d(TAG, "--- init --- ");
        mIvAvaOpponentMain = rootview.findViewById(R.id.iv_ava_opponent_main);
        mIvMyAvatarCallMain = rootview.findViewById(R.id.iv_avatar_call_main);
        mBtnCancel = rootview.findViewById(R.id.btn_cancel);
        mTvEncryptedCall = rootview.findViewById(R.id.tv_encrypted_call);
        mTvOpponentLoginMain = rootview.findViewById(R.id.tv_opponent_login_main);
        mTvMyLoginCallMain = rootview.findViewById(R.id.tv_my_login_call_main);
        mTextEncrypting = rootview.findViewById(R.id.tv_encrypting);
        chronometer = rootview.findViewById(R.id.chronometer);
        mIbParticipants = rootview.findViewById(R.id.ib_participants);
        mMicrophoneButton = rootview.findViewById(R.id.toggle_mic);
        mSpeakerButton = rootview.findViewById(R.id.toggle_spk);
        mLlCallFunctions = rootview.findViewById(R.id.ll_call_functions);
        mTbDtmf = rootview.findViewById(R.id.toggle_dtmf);
        mFlChronometer = rootview.findViewById(R.id.fl_chronometer);
        mDtmfKeyboard = rootview.findViewById(R.id.fragment_dial_pad);
        mTvCallingTo = rootview.findViewById(R.id.tv_calling_to);

        if (callArgument.isMyCall) {
            mTvCallingTo.setText(R.string.theme_text_my_call);
        } else {
            mTvCallingTo.setText(R.string.theme_text_dialing_to);
        }

        // Opening the pad routes each chronometer tick into mTvEncryptedCall; closing it removes
        // the tick listener and restores the encrypted-call text.
        mTbDtmf.setOnClickListener(v -> {
            boolean checked = mTbDtmf.isChecked();
            mTbDtmf.getHeight();
            callKeyboardAnimator.startAnimation(checked);

            if (checked) {
                chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                    @Override
                    public void onChronometerTick(Chronometer chronometer) {
                        mTvEncryptedCall.setText(chronometer.getText());
                    }
                });
            } else {
                chronometer.setOnChronometerTickListener(null);
                mTvEncryptedCall.setText(getText(R.string.txt_encrypted_call));
            }
        });

        // isChecked is ignored; the current device is flipped between speakerphone and earpiece.
        // Any other selected device is left unchanged.
        mSpeakerButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (audioManager.getSelectedAudioDevice() == AudioStreamManager.AudioDevice.SPEAKER_PHONE) {
                audioManager.setAudioDevice(AudioStreamManager.AudioDevice.EARPIECE);
                return;
            }

            if (audioManager.getSelectedAudioDevice() == AudioStreamManager.AudioDevice.EARPIECE) {
                audioManager.setAudioDevice(AudioStreamManager.AudioDevice.SPEAKER_PHONE);
                return;
            }
        });

        // The microphone is muted while the toggle is checked and unmuted when it is unchecked.
        mMicrophoneButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (audioManager != null) {
                    audioManager.setMicrophoneMute(checked);
                }
            }
        });

        mIbParticipants.setOnClickListener(openSliderListener);

        rootview.setOnClickListener(layoutSliderListener);

        mBtnCancel.setOnClickListener(activity.cancelListener);
    }

    /**
     * Sends slider action 1 when the participants button is tapped.
     */
    View.OnClickListener openSliderListener = v -> getActivity().sendBroadcast(new Intent(AudioCallFragment.TAG).putExtra(AudioCallFragment.SLIDER_ACTION, 1));

    /**
     * A tap on the background sends slider action 0.
     */
    View.OnClickListener layoutSliderListener = v -> {
        Intent intent = new Intent(AudioCallFragment.TAG);
        intent.putExtra(AudioCallFragment.SLIDER_ACTION, 0);
        getActivity().sendBroadcast(intent);
    };

    /**
     * The opponent is the group icon and room name for a group call. Otherwise it is the contact's
     * avatar and display name, falling back to the sender id and SMALL_WHITE, and the sender is
     * registered as the SIP opponent. A push call replaces both avatars with stored ones. The
     * contacts lookup, when SumContract.isAccessContacts() is true, can override the name.
     */
    private void initView(CallArgument callInfo) {
        Log.d(TAG, "--- initView --- ");
        String name;
        Drawable opponentAvatar, myAvatar;

        if (callInfo.hasGroup()) {
            opponentAvatar = Resources.Avatar.GROUP;
            GroupData data = account.getGroup(callInfo.roomID);
            name = data.getRoomName();
        } else {
            Contact contact = account.getContact(callInfo.getUser());
            AccountConnections connection = account.getConnections();
            SipClient sipClient = connection.getSipClient();
            sipClient.setCurrentCallOpponent(callInfo.sender);
            if (contact != null) {
                opponentAvatar = ImageManager.getDrawable(contact.getAvatar());
                name = contact.getDisplayName();
            } else {
                name = callInfo.sender;
                opponentAvatar = Resources.Avatar.SMALL_WHITE;
            }

        }
        if (callInfo.isPushCall) {
            opponentAvatar = ImageManager.getDrawable(Utils.getAvatarFromStorage(callInfo.sender));
            myAvatar = ImageManager.getDrawable(Utils.getAvatarFromStorage(callInfo.receiver));
        } else {
            myAvatar = ImageManager.getDrawable(account.getAvatar());
        }
        mIvAvaOpponentMain.setImageDrawable(opponentAvatar);
        if (SumContract.isAccessContacts()) {
            String senderDisplayName = SyncUtils.getContactDisplayNameByNumber(callInfo.sender);
            if (senderDisplayName != null)
                name = senderDisplayName;
        }
        mTvOpponentLoginMain.setText(name);
        mIvMyAvatarCallMain.setImageDrawable(myAvatar);
        mTvMyLoginCallMain.setText(account.getRealNick());
    }

    /**
     * Set when startCallChronometer runs before the view exists; onCreateView then applies
     * initialTimerValue.
     */
    boolean startChronometerFlag = false;
    private long initialTimerValue;

    /**
     * Without a view, it records the current elapsed time to use later as the base; with one, it
     * starts counting from now, swaps the "encrypting" text for the timer and stops the reconnect
     * waiter.
     */
    void startCallChronometer() {
        Log.d(TAG, "--- startCallChronometer --- ");
        if (chronometer == null) {
            Log.d(TAG, "NULL chrono");
            startChronometerFlag = true;
            initialTimerValue = SystemClock.elapsedRealtime();
            return;
        }
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        mTextEncrypting.setVisibility(View.GONE);
        chronometer.setVisibility(View.VISIBLE);
        callReconnector.stop();
    }

    /**
     * Returns "00:00" when no chronometer exists, otherwise the text currently displayed, such as
     * "01:25".
     */
    String getCallTime() {
        String callTime = "00:00";
        if (chronometer != null)
            callTime = chronometer.getText().toString();
        return callTime;
    }

    void stop() {
        if (chronometer != null)
            chronometer.stop();
    }

    /**
     * Registered under this fragment's TAG through BaseHandler; an incoming event changes the
     * status text to "Timeout".
     */
    private class ReconnectWaiter extends BaseHandler {
        public ReconnectWaiter() {
            super(TAG);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mTextEncrypting.setText("Timeout");
        }

        public void stop() {
        }
    }

    public void stopReconnectWaiter() {
        callReconnector.stop();
    }
}

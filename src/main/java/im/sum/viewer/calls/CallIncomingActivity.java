/*
 * Shows the incoming-call screen for the call described by the launching intent's extras, then
 * either hands the call to AudioCallActivity or declines it. onCreate parses the payload and looks
 * up the called account. It fills in avatars and names, registers a receiver that closes the
 * screen on a remote disconnect, and starts loading a sound whose finished load starts the
 * ringtone. Both buttons stop the sound and finish. onDestroy undoes what onCreate set up: the
 * interrupt flag, the receiver and the sound pool.
 */
package im.sum.viewer.calls;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.SoundsPlayer;

import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.notifications.Payload;
import im.sum.notifications.futuretask.CallFutureTask;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.WebRTCEngine;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.systemevent.eventhandlers.BaseHandler;

import java.io.IOException;

public class CallIncomingActivity extends Activity implements SoundPool.OnLoadCompleteListener {
    /**
     * Created by initiateComponent and unregistered in onDestroy; any broadcast it matches simply
     * finishes this screen.
     */
    private BaseHandler remoteDisconnect;
    /**
     * Disabled in onCreate so the keyguard is off while the call is offered, and re-enabled in
     * onStop.
     */
    private KeyguardManager.KeyguardLock keyguardLock;
    private SUMApplication app = SUMApplication.app();
    private SoundPool soundPool;
    final int MAX_STREAMS = 5;
    /**
     * Sample id returned by SoundPool.load and later passed to stop; it stays 0 when the asset
     * could not be opened.
     */
    private int soundCall;
    Button acceptButton;
    Button declineButton;
    private ImageView mSenderAvatar;
    private ImageView mReceiverAvatar;
    private TextView mSenderLogin;
    private TextView mReceiverOwnerLogin;
    String contactsName;
    private ChannelType type;
    private Payload payload;
    private Account acc;
    private Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared here and set back in onDestroy, so the flag reads false for the life of this
        // screen.
        app.setInterrupt(false);

        setContentView(R.layout.activity_call_incom_sip);

        intent = getIntent();
        keyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock(Utils.class.getSimpleName());
        keyguardLock.disableKeyguard();

        contactsName = intent.getStringExtra("USER_LOGIN");
        type = (ChannelType) intent.getSerializableExtra("CALL_TYPE");
        // The payload is parsed before anything else because the account lookup and every name and
        // avatar below come from its receiver and sender. acc stays null when the receiver has no
        // account here, and decline then skips the report.
        payload = Payload.getPayload(intent.getStringExtra("PAYLOAD"));
        acc = SUMApplication.app().getAccountManager().getAccount(payload.getReciever());
        
        mSenderLogin = findViewById(R.id.text_is_calling);
        acceptButton = findViewById(R.id.accept_button);
        declineButton = findViewById(R.id.decline_button);
        mSenderAvatar = findViewById(R.id.sender_avatar);
        mReceiverAvatar = findViewById(R.id.avatarImageView);
        mReceiverOwnerLogin = findViewById(R.id.receiver_owner_login);

        // The receiver is registered before the ringtone can start, so a hang-up that arrives
        // while the screen is still loading already closes it.
        initiateComponent();

        Drawable senderAvatar;
        Drawable receiverAvatar;
        String senderLogin = null;
        String receiverOwnerLogin = null;
        // For a group call the caller is shown as the group: a group avatar and the room name. The
        // name stays null when the room is not found; without a matching account, the raw receiver
        // login is shown.
        if (payload.isGroup()) {
            Account account = SUMApplication.app().getAccountManager().getAccount(payload.getReciever());
            senderAvatar = Resources.Avatar.GROUP;
            receiverAvatar = Utils.getAvatarFromStorage(payload.getReciever());

            GroupData group = account == null ? null : account.getGroup(payload.getRoomid());
            if (group != null) {
                senderLogin = group.getRoomName();
            }
            receiverOwnerLogin = account == null ? payload.getReciever() : account.getRealNick();

        } else {
            senderAvatar = Utils.getAvatarFromStorage(payload.getSender());
            receiverAvatar = Utils.getAvatarFromStorage(payload.getReciever());

            Account account = SUMApplication.app().getAccountManager().getAccount(payload.getReciever());
            if (account != null) {
                receiverOwnerLogin = account.getRealNick();

                Contact contact = account.getContact(payload.getSender());
                if (contact != null) {
                    senderLogin = contact.getDisplayName();
                } else {
                    senderLogin = payload.getSender();
                }
            } else {
                receiverOwnerLogin = payload.getReciever();
                senderLogin = payload.getSender();
            }
        }

        mSenderAvatar.setImageDrawable(senderAvatar);
        mReceiverAvatar.setImageDrawable(receiverAvatar);

        mSenderLogin.setText(senderLogin);
        mReceiverOwnerLogin.setText(receiverOwnerLogin);

        // The pool has five streams on the music stream with quality 0. The listener is set before
        // load so the completion callback is not missed.
        soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC,0);
        soundPool.setOnLoadCompleteListener(this);

        try {
            // If the asset cannot be opened, the exception is swallowed and no load completes, so
            // onLoadComplete never starts the ringtone.
            AssetFileDescriptor fileDescriptor = getAssets().openFd("Callisto.ogg");
            soundCall = soundPool.load(fileDescriptor, 1);
        } catch (IOException e) {
        }

        Utils.wakeUpScreen(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (keyguardLock != null) {
            // Pairs with disableKeyguard in onCreate and runs on every stop, so the lock comes
            // back once the screen is hidden, even if the call is still ringing.
            keyguardLock.reenableKeyguard();
        }
    }

    private void initiateComponent() {
        remoteDisconnect = new BaseHandler(CallIncomingActivity.class.toString()) {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Finishing leads to onDestroy, which unregisters this receiver and stops the
                // sound.
                CallIncomingActivity.this.finish();

            }
        };
        registerReceiver(remoteDisconnect, remoteDisconnect.getIntentFilter());
    }

    /**
     * Opens the call screen on the incoming call's extras (room id when present, caller's login,
     * payload), accepted. Sound is stopped before finishing.
     */
    public void onClickAcceptButton(View view) {
        Intent answerIntent = new Intent(CallIncomingActivity.this, AudioCallActivity.class);
        // The call screen opens on the incoming call's extras, already accepted, on the called
        // account.
        answerIntent.putExtras(intent);
        answerIntent.putExtra("RECEIVER_LOGIN", payload.getReciever());
        answerIntent.putExtra("accept_call_now", true);

        if (intent.hasExtra("GROUP_ROOM_ID")) {
            answerIntent.putExtra("GROUP_ROOM_ID", intent.getStringExtra("GROUP_ROOM_ID"));
        }
        // Tells the call screen which class launched it, in the form of this class's toString
        // text.
        answerIntent.putExtra("fm.android.conference.webrtc.CallArgument.SOURCES", getClass().toString());
        answerIntent.putExtra("USER_LOGIN", contactsName);
        startActivity(answerIntent);
        // The sound stops only after the call screen has been started. onDestroy repeats the same
        // stop calls.
        stopSound();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Reverses setInterrupt(false) from onCreate.
        app.setInterrupt(true);
        if (remoteDisconnect != null) {
            unregisterReceiver(remoteDisconnect);
        }
        stopSound();
        // Released after stopSound because stopSound still uses the pool, which cannot be used
        // after release.
        if (soundPool != null) soundPool.release();
        super.onDestroy();
    }

    private void stopSound() {
        // Two sources are stopped: the pool stream, and the ringtone and vibration held by
        // SoundsPlayer, where playSound starts the ringtone.
        if (soundPool != null) soundPool.stop(soundCall);

        SoundsPlayer.getInstance().stopSound();
        SoundsPlayer.getInstance().stopVibrationSignal();
    }

    public void onClickDeclineButton(View view) {
        // Without a login there is no call to report or remove, so the screen only closes; without
        // a matching account there is none to report it from.
        if (contactsName != null) {
            if (acc != null) {
                // The break is reported for this login and call type first; then the call is
                // dropped from the account's P2P controller under the same login.
                WebRTCEngine.notifyCommunicationBreak(acc, contactsName, type);
                acc.getP2PController().removeCall(contactsName);
            }
            // The pending call task is removed whenever a login exists, even when no account
            // matched.
            SUMApplication.app().removeFuture(CallFutureTask.TAG);
        }
        stopSound();
        finish();
    }

    public void playSound() {
        // The ringtone comes from SoundsPlayer, not from the pool sample. stopSound ends it.
        SoundsPlayer.getInstance().playRingtone();
    }

    @Override
    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
        // Called for every finished load, whatever its status; a screen already closing stays
        // silent.
        if (!isFinishing()) playSound();
    }
}

/*
 * Drives an incoming-call overlay inside an existing activity for one push payload. The
 * constructor finds the overlay views and wires the accept and decline buttons. It then disables
 * the keyguard, fills in the names and avatars, starts the ringtone, wakes the screen and starts a
 * layered animation. The SoundsPlayer and KeyguardLock fields are shared by the click handlers and
 * by visible() and gone(). The optional AcceptListener is read only when a button is clicked, so
 * it can be set after construction.
 */
package im.sum.viewer.calls;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Preconditions;

import fm.android.conference.webrtc.SoundsPlayer;

import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.GroupData;
import im.sum.notifications.Payload;
import im.sum.notifications.futuretask.CallFutureTask;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

public class PushCallViewWrapper {

    /**
     * Activity whose layout holds the overlay; every view lookup in init goes through it.
     */
    private final Activity context;
    private KeyguardManager.KeyguardLock keyguardLock;
    private SoundsPlayer soundPlayer;
    private Account account;
    private Payload payload;
    private Drawable senderAvatar;
    private Drawable receiverAvatar;
    /**
     * Null until setAcceptListener is called; the handlers check it each time they run.
     */
    private AcceptListener acceptListener;
    //локальные переменные для более быстрой обработки View-элементов (не находим каждый раз по ID)
    private View main;
    private ImageView mIvCall;
    private TextView mSenderLogin;
    private ImageView mSenderAvatar;
    private ImageView mReceiverAvatar;
    private TextView mReceiverOwnerLogin;
    private Button mAcceptButton;
    private Button mDeclineButton;

    public PushCallViewWrapper(Activity context, Payload payload) {
        // checkNotNull throws NullPointerException on a null argument, so the wrapper never holds
        // a null activity or payload.
        this.context = Preconditions.checkNotNull(context);
        this.payload = Preconditions.checkNotNull(payload);
        // init runs inside the constructor, so the activity's content view must already contain
        // these ids; otherwise findViewById returns null and init fails at its first use.
        init();
    }

    private void init() {
        account = SUMApplication.app().getAccountManager().getCurrentAccount();
        main = context.findViewById(R.id.main);
        main.bringToFront();
        main.setVisibility(View.VISIBLE);
        mAcceptButton = context.findViewById(R.id.accept_call);
        mDeclineButton = context.findViewById(R.id.decline_call);
        // These listeners read soundPlayer and keyguardLock only when clicked, so they can be
        // attached before both are assigned below.
        mAcceptButton.setOnClickListener(getAcceptListener());
        mDeclineButton.setOnClickListener(getDeclineListener());
        mSenderLogin = context.findViewById(R.id.sender_login);
        mSenderAvatar = context.findViewById(R.id.sender_avatar);
        mReceiverAvatar = context.findViewById(R.id.reciever_avatar);
        mReceiverOwnerLogin = context.findViewById(R.id.receiver_login);
        mIvCall = context.findViewById(R.id.iv_call);

        // Must be assigned before initializeComponent, which calls playRingtone on it.
        soundPlayer = SoundsPlayer.getInstance();
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = manager.newKeyguardLock(Utils.class.getSimpleName());
        // Disables the keyguard so the call overlay can show over the lock screen. The lock object
        // is kept in a field; accept, decline and gone() enable the keyguard again.
        keyguardLock.disableKeyguard();
        initializeComponent();
        Utils.wakeUpScreen(context);

        Drawable[] layers = {context.getResources().getDrawable(R.drawable.circle_scale1_incoming),
                context.getResources().getDrawable(R.drawable.circle_scale2_incoming),
                context.getResources().getDrawable(R.drawable.circle_scale3_incoming)};
        // startTransition(500) fades from the first layer to the second over 500 ms.
        TransitionDrawable transition = new TransitionDrawable(layers);
        mIvCall.setImageDrawable(transition);
        transition.startTransition(500);
    }

    /**
     * Stops the ringtone and enables the keyguard again. If no listener is set, nothing else
     * happens and the overlay stays visible.
     */
    private View.OnClickListener getDeclineListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundPlayer.stopSound();
                keyguardLock.reenableKeyguard();
                if (acceptListener != null) {
                    acceptListener.decline(view);
                }
            }
        };
    }

    private void initializeComponent() {
        // For a group call, the sender side shows the generic group avatar and the room name. If
        // the room is not among the account's groups, the sender text keeps whatever the layout
        // already shows.
        if (payload.isGroup()) {
            senderAvatar = Resources.Avatar.GROUP;
            receiverAvatar = Utils.getAvatarFromStorage(payload.getReciever());
            GroupData groupData = account.getGroup(payload.getRoomid());
            if (groupData != null) {
                mSenderLogin.setText(groupData.getRoomName());
            }
        } else {
            // For a one-to-one call, the sender's stored avatar and login are shown.
            senderAvatar = Utils.getAvatarFromStorage(payload.getSender());
            receiverAvatar = Utils.getAvatarFromStorage(payload.getReciever());
            mSenderLogin.setText(payload.getSender());
        }
        mReceiverAvatar.setImageDrawable(receiverAvatar);
        mReceiverOwnerLogin.setText(payload.getReciever());
        mSenderAvatar.setImageDrawable(senderAvatar);
        // The ringtone starts as soon as the views are filled and is stopped only by the accept
        // and decline handlers.
        soundPlayer.playRingtone();
    }

    /**
     * Disables the keyguard again with the same lock object that gone() re-enables.
     */
    public void visible() {
        keyguardLock.disableKeyguard();
        main.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay and re-enables the keyguard; the ringtone is not stopped here.
     */
    public void gone() {
        main.setVisibility(View.GONE);
        keyguardLock.reenableKeyguard();
    }

    /**
     * Stops the ringtone, enables the keyguard again and starts the call future before the
     * listener is told.
     */
    public View.OnClickListener getAcceptListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundPlayer.stopSound();
                keyguardLock.reenableKeyguard();
                accept();
                if (acceptListener != null) {
                    acceptListener.accept(view);
                }
            }
        };
    }

    /**
     * Replaces any listener set before; it takes effect on the next click.
     */
    public void setAcceptListener(AcceptListener acceptListener) {
        this.acceptListener = acceptListener;
    }

    /**
     * Ручное подключение FutureTask звонка
     */
    private void accept() {
        // All three steps use CallFutureTask.TAG: the future is activated, the push is marked as
        // clicked, then the future is made.
        SUMApplication.app().activateFuture(CallFutureTask.TAG);
        SUMApplication.app().setPushClicked(true);
        SUMApplication.app().makeFuture(CallFutureTask.TAG);
    }

    /**
     * Called after the wrapper has done its own handling; accept is called after the call future
     * has been started.
     */
    public interface AcceptListener {
        void accept(View view);

        void decline(View view);
    }

}

/*
 * Shows the ringing screen for an outgoing call. On view creation it reads a CallArgument from the
 * fragment arguments, binds the layout's views, fills them with both parties' names and avatars,
 * routes audio to the earpiece in communication mode and starts a looping ringback tone. The host
 * activity must be an AudioCallActivity, whose missedCancelListener becomes the cancel button's
 * handler. The MediaPlayer field is shared by playSound and stopSound, and onDestroy releases it.
 * An event is posted to EventController when the view is created and another when the fragment is
 * destroyed.
 */
package fm.android.conference.webrtc;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import im.sum.chat.ImageManager;
import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.event.EventController;
import im.sum.notifications.NotificationSettingsManager;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.SyncUtils;
import im.sum.utils.Log;

public class OutgoingCallFragment extends Fragment {
  public static final String TAG = OutgoingCallFragment.class.getCanonicalName();
  private Account account;
  private AudioStreamManager audioStreamManager;
  /**
   * These fields are filled by ButterKnife.bind in onCreateView and set to null by unbind in
   * onDestroyView, so they hold views only between those two calls.
   */
  @BindView(R.id.iv_ava_opponent_out) ImageView mIvAvaOpponentOut;
  @BindView(R.id.iv_my_avatar_call_fraze) ImageView mIvMyAvatarCallFraze;
  @BindView(R.id.tv_opponent_nick_out) TextView mTvOpponentNickOut;
  @BindView(R.id.tv_my_login_call) TextView mTvMyLoginCall;
  @BindView(R.id.btn_cancel_call) Button mBtnCancelCall;

  private Unbinder unbinder;
  private MediaPlayer mp;

  @Override public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    // Precondition: the arguments must hold a CallArgument under CallArgument.TAG, because
    // initView takes every name and avatar choice from it.
    CallArgument argument = getArguments().getParcelable(CallArgument.TAG);
    account = SUMApplication.app().getAccountManager().getCurrentAccount();
    audioStreamManager = AudioStreamManager.getInstance();
    View content = inflater.inflate(R.layout.phone_call_fraze, null);
    unbinder = ButterKnife.bind(this, content);
    if (getActivity() != null) {
      // The cast requires the host to be an AudioCallActivity, so cancelling runs the activity's
      // own listener rather than logic in this fragment.
      mBtnCancelCall.setOnClickListener(
          ((AudioCallActivity) getActivity()).missedCancelListener);
    }
    initView(argument);
    // The earpiece and communication mode are set before playSound, so the ringback starts with
    // this routing already in place.
    audioStreamManager.setAudioDevice(AudioStreamManager.AudioDevice.EARPIECE);
    audioStreamManager.getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
    playSound();
    EventController.getInstance()
        .post(2);
    return content;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Reapplied on every start, so returning to the screen puts audio back on the earpiece with
    // the speaker off.
    audioStreamManager.setAudioDevice(AudioStreamManager.AudioDevice.EARPIECE);
    audioStreamManager.setSpeaker(false);

  }

  /**
   * Picks the opponent's name in order: the group's room name, then a known contact, then for a
   * valid phone number the phone-book name if contacts access is granted. For example, an unknown
   * valid number with access granted but no phone-book match shows the raw number, and an invalid
   * number shows argument.sender.
   */
  private void initView(CallArgument argument) {
    Drawable opponentAvatar;
    String opponentNameDisplay;
    if (argument.hasGroup()) {
      opponentAvatar = Resources.Avatar.GROUP;
      opponentNameDisplay = account.getGroup(argument.roomID)
          .getRoomName();
    } else {
      Contact contact = account.getContact(argument.getUser());
      if (contact != null) {
        opponentAvatar = ImageManager.getDrawable(contact.getAvatar());
        opponentNameDisplay = contact.getDisplayName();
      } else {
        opponentAvatar = Resources.Avatar.SMALL_WHITE;
        if (!Utils.isPhoneNumberValid(argument.getUser())) {
          opponentNameDisplay = argument.sender;
        } else {
          if (SumContract.isAccessContacts()) {
            opponentNameDisplay =
                SyncUtils.getContactDisplayNameByNumber(argument.getUser());
            if (opponentNameDisplay == null) {
              opponentNameDisplay = argument.getUser();
            }
          } else {
            opponentNameDisplay = argument.sender;
          }
        }
      }
    }

    Drawable myAvatar;
    // For push calls, both avatars are loaded from storage by sender and receiver. This overrides
    // the opponent avatar chosen above, including the group avatar.
    if (argument.isPushCall) {
      opponentAvatar =
          ImageManager.getDrawable(Utils.getAvatarFromStorage(argument.sender));
      myAvatar =
          ImageManager.getDrawable(Utils.getAvatarFromStorage(argument.receiver));
    } else {
      myAvatar = ImageManager.getDrawable(account.getAvatar());
    }
    mIvMyAvatarCallFraze.setImageDrawable(myAvatar);
    mTvMyLoginCall.setText(account.getRealNick());
    mTvOpponentNickOut.setText(opponentNameDisplay);
    mIvAvaOpponentOut.setImageDrawable(opponentAvatar);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // After this the bound view fields are null, so nothing may touch them once the view is
    // destroyed.
    unbinder.unbind();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // stopSound handles a null player, so this also works when audio notifications were off and no
    // player was created.
    stopSound();
    EventController.getInstance().post(1);
  }

  public void playSound() {
    Log.d("playSoundTest",
        "NOTIFICATION_AUDIO: " + NotificationSettingsManager.getInstance().isAudioNotification());
    // The ringback plays only when audio notifications are enabled; otherwise mp stays null.
    if (NotificationSettingsManager.getInstance().isAudioNotification()) {
      mp = MediaPlayer.create(SUMApplication.app(), R.raw.iphone);
      // MediaPlayer.create returns null when it fails, in which case the call proceeds silently.
      if (mp != null) {
        mp.setLooping(true);
        // Both channels play at 0.1 volume, and looping keeps the tone going until stopSound runs.
        mp.setVolume(0.1f, 0.1f);
        mp.start();
      }
    }
  }

  /**
   * Stops a player that is still playing, then releases it.
   */
  private void stopSound() {
    if (mp != null && mp.isPlaying()) {
      mp.stop();
    }
    // Release runs even if the player had already stopped. Nulling the field makes a second call a
    // no-op.
    if (mp != null) {
      mp.release();
      mp = null;
    }
  }
}

/*
 * Binds OutgoingCallFragment's five view fields to the views with matching ids under a root view,
 * and clears them again on unbind. The constructor looks up each id with findRequiredViewAsType,
 * which throws if the view is missing or has another type. unbind nulls the fields and the stored
 * target, so a second unbind throws IllegalStateException.
 */
package fm.android.conference.webrtc;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class OutgoingCallFragment_ViewBinding implements Unbinder {
  private OutgoingCallFragment target;

  public OutgoingCallFragment_ViewBinding(OutgoingCallFragment target, View source) {
    this.target = target;

    // The quoted field name goes into the error raised when the view is absent or of the wrong
    // type.
    target.mIvAvaOpponentOut =
        Utils.findRequiredViewAsType(source, R.id.iv_ava_opponent_out, "field 'mIvAvaOpponentOut'",
            ImageView.class);
    target.mIvMyAvatarCallFraze = Utils.findRequiredViewAsType(source,
        R.id.iv_my_avatar_call_fraze, "field 'mIvMyAvatarCallFraze'", ImageView.class);
    target.mTvOpponentNickOut =
        Utils.findRequiredViewAsType(source, R.id.tv_opponent_nick_out, "field 'mTvOpponentNickOut'",
            TextView.class);
    target.mTvMyLoginCall =
        Utils.findRequiredViewAsType(source, R.id.tv_my_login_call, "field 'mTvMyLoginCall'",
            TextView.class);
    target.mBtnCancelCall =
        Utils.findRequiredViewAsType(source, R.id.btn_cancel_call, "field 'mBtnCancelCall'",
            Button.class);
  }

  @Override
  public void unbind() {
    OutgoingCallFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvAvaOpponentOut = null;
    target.mIvMyAvatarCallFraze = null;
    target.mTvOpponentNickOut = null;
    target.mTvMyLoginCall = null;
    target.mBtnCancelCall = null;
  }
}

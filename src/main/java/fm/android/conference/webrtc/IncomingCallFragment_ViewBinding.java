/*
 * Connects IncomingCallFragment to its layout. The constructor looks up each view by id, stores it
 * in the fragment's field and attaches debounced click listeners that call acceptCall and
 * declineCall. unbind reverses this, clearing the fragment fields and detaching the listeners. It
 * works once per binding, so a second call fails.
 */
package fm.android.conference.webrtc;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class IncomingCallFragment_ViewBinding implements Unbinder {
  /**
   * Each findRequired lookup throws if the id is missing from the layout or the view has the wrong
   * type, so a bad layout fails here rather than later.
   */
  public IncomingCallFragment_ViewBinding(final IncomingCallFragment target, View source) {
    this.target = target;

    View view;
    target.mSenderAvatar = Utils.findRequiredViewAsType(source, R.id.sender_avatar, "field 'mSenderAvatar'", ImageView.class);
    target.mReceiverAvatar = Utils.findRequiredViewAsType(source, R.id.reciever_avatar, "field 'mReceiverAvatar'", ImageView.class);
    target.mIvCall = Utils.findRequiredViewAsType(source, R.id.iv_call, "field 'mIvCall'", ImageView.class);
    target.mReceiverOwnerLogin = Utils.findRequiredViewAsType(source, R.id.receiver_login, "field 'mReceiverOwnerLogin'", TextView.class);
    target.mSenderLogin = Utils.findRequiredViewAsType(source, R.id.sender_login, "field 'mSenderLogin'", TextView.class);
    view = Utils.findRequiredView(source, R.id.accept_call, "field 'mAcceptButton' and method 'acceptCall'");
    target.mAcceptButton = Utils.castView(view, R.id.accept_call, "field 'mAcceptButton'", Button.class);
    // Kept so unbind can remove the click listener from the same view.
    acceptButtonView = view;
    // The debouncing listener drops repeated clicks that arrive before it re-enables, so one tap
    // calls acceptCall only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.acceptCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.decline_call, "field 'mDeclineButton' and method 'declineCall'");
    target.mDeclineButton = Utils.castView(view, R.id.decline_call, "field 'mDeclineButton'", Button.class);
    declineButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.declineCall();
      }
    });
  }

  @Override
  public void unbind() {
    IncomingCallFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSenderAvatar = null;
    target.mReceiverAvatar = null;
    target.mIvCall = null;
    target.mReceiverOwnerLogin = null;
    target.mSenderLogin = null;
    target.mAcceptButton = null;
    target.mDeclineButton = null;

    acceptButtonView.setOnClickListener(null);
    acceptButtonView = null;
    declineButtonView.setOnClickListener(null);
    declineButtonView = null;
  }

  private IncomingCallFragment target;

  private View acceptButtonView;

  private View declineButtonView;
}

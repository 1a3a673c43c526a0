/*
 * Closes the given activity when a remote-bye broadcast arrives. getIntent builds that broadcast
 * with this class's name as the action and the sender as an extra. register listens for the action
 * on the application context, and unregister stops listening. The isRegister flag turns repeated
 * register or unregister calls into no-ops, so the calls need not be exactly paired.
 */
package fm.android.conference.webrtc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public final class RemoteByeListener extends BroadcastReceiver {

  private static final String TAG = RemoteByeListener.class.getSimpleName();
  /**
   * The extra key is prefixed with the class name so it does not clash with other extras on the
   * intent.
   */
  private static final String SENDER = RemoteByeListener.class.getName() + ".SENDER";

  private final Activity activity;
  private boolean isRegister;

  public RemoteByeListener(Activity activity) {
    this.activity = activity;
  }

  public static Intent getIntent(String sender) {
    Log.d(TAG, "RemoteBye=[" + sender + "]");
    final Intent intent = new Intent(RemoteByeListener.class.getName());
    intent.putExtra(SENDER, sender);
    return intent;
  }

  public void register() {
    Log.d(TAG, "register=[" + activity + "]");
    if (!isRegister) {
      isRegister = true;
      SUMApplication.app().registerReceiver(this, new IntentFilter(RemoteByeListener.class.getName()));
    }
  }

  public void unregister() {
    Log.d(TAG, "unregister=[" + activity + "]");
    if (isRegister) {
      isRegister = false;
      SUMApplication.app().unregisterReceiver(this);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "onReceive=[" + intent.getStringExtra(SENDER) + "]");
    // The sender is only logged; any broadcast with this action finishes the activity, whoever
    // sent it.
    activity.finish();
  }
}

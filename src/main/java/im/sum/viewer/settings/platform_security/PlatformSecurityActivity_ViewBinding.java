/*
 * Looks up each required view by id in the source view, checks its type and assigns it to the
 * matching package-visible field of the activity. The back button is also wired to the activity's
 * back method through a debouncing listener. unbind undoes all of this: it nulls every field,
 * detaches the click listener, and may be called only once.
 */
package im.sum.viewer.settings.platform_security;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.safeum.android.R;

/**
 * Binds PlatformSecurityActivity's view fields and its back button.
 */
public class PlatformSecurityActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; setting it to null marks the bindings as cleared, so a second unbind
   * throws.
   */
  private PlatformSecurityActivity target;

  /**
   * Kept apart from target.backBtn because unbind must still reach the view to remove its listener
   * after that field has been nulled.
   */
  private View backBtnView;

  public PlatformSecurityActivity_ViewBinding(PlatformSecurityActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails, with the field description in its message, when the id is
    // missing from the layout or the view has another type, so the layout and the field types must
    // agree.
    target.mSwAll = Utils.findRequiredViewAsType(source, R.id.platform_security_switch, "field 'mSwAll'", ToggleButton.class);
    target.mTbAutodetectEnabled = Utils.findRequiredViewAsType(source, R.id.app_set_notifications_switch_auto_add_contacts, "field 'mTbAutodetectEnabled'", ToggleButton.class);
    target.webBtn = Utils.findRequiredViewAsType(source, R.id.platform_security_webTb, "field 'webBtn'", ToggleButton.class);
    target.mTvWin8 = Utils.findRequiredViewAsType(source, R.id.platform_security_tv_win8, "field 'mTvWin8'", TextView.class);
    target.mTvWin = Utils.findRequiredViewAsType(source, R.id.platform_security_tv_win, "field 'mTvWin'", TextView.class);
    target.mTvWinPhone = Utils.findRequiredViewAsType(source, R.id.platform_security_tv_winphone, "field 'mTvWinPhone'", TextView.class);
    target.mTbLinux = Utils.findRequiredViewAsType(source, R.id.platform_security_linux, "field 'mTbLinux'", ToggleButton.class);
    target.mTvLinux = Utils.findRequiredViewAsType(source, R.id.platform_security_tv_linux, "field 'mTvLinux'", TextView.class);
    // mTbPhone is bound as a ToggleButton although its id name ends in iv_winphone; the type
    // checked here is what applies.
    target.mTbPhone = Utils.findRequiredViewAsType(source, R.id.platform_security_iv_winphone, "field 'mTbPhone'", ToggleButton.class);
    target.mTbWin = Utils.findRequiredViewAsType(source, R.id.platform_security_win, "field 'mTbWin'", ToggleButton.class);
    target.mTbWin8 = Utils.findRequiredViewAsType(source, R.id.platform_security_tb_win8, "field 'mTbWin8'", ToggleButton.class);
    target.mTbIos = Utils.findRequiredViewAsType(source, R.id.platform_security_ios, "field 'mTbIos'", ToggleButton.class);
    target.mTbAndroid = Utils.findRequiredViewAsType(source, R.id.platform_security_android, "field 'mTbAndroid'", ToggleButton.class);
    target.mTbMacOs = Utils.findRequiredViewAsType(source, R.id.platform_security_macos, "field 'mTbMacOs'", ToggleButton.class);
    target.mIvAndroid = Utils.findRequiredViewAsType(source, R.id.platform_security_android_select, "field 'mIvAndroid'", ImageView.class);
    target.mIvWin8 = Utils.findRequiredViewAsType(source, R.id.platform_security_IV_win8_select, "field 'mIvWin8'", ImageView.class);
    target.mIvWin = Utils.findRequiredViewAsType(source, R.id.platform_security_iv_win_select, "field 'mIvWin'", ImageView.class);
    target.mIvWinPhone = Utils.findRequiredViewAsType(source, R.id.platform_security_winphone_select, "field 'mIvWinPhone'", ImageView.class);
    target.mIvLinux = Utils.findRequiredViewAsType(source, R.id.platform_security_linux_select, "field 'mIvLinux'", ImageView.class);
    target.mIvIos = Utils.findRequiredViewAsType(source, R.id.platform_security_ios_select, "field 'mIvIos'", ImageView.class);
    target.mIvMacOs = Utils.findRequiredViewAsType(source, R.id.platform_security_macos_select, "field 'mIvMacOs'", ImageView.class);
    target.mIvWeb = Utils.findRequiredViewAsType(source, R.id.platform_security_iv_web_select, "field 'mIvWeb'", ImageView.class);
    target.mTvWeb = Utils.findRequiredViewAsType(source, R.id.platform_security_tv_web, "field 'mTvWeb'", TextView.class);
    target.mTvIos = Utils.findRequiredViewAsType(source, R.id.platform_security_tv_ios, "field 'mTvIos'", TextView.class);
    target.mTvAndroid = Utils.findRequiredViewAsType(source, R.id.platform_security_tv_android, "field 'mTvAndroid'", TextView.class);
    target.mTvMacOs = Utils.findRequiredViewAsType(source, R.id.platform_security_tv_macos, "field 'mTvMacOs'", TextView.class);
    // The back button view is looked up once and used twice, cast for the field and given the
    // click listener, and the description names both uses so a missing view reports both.
    view = Utils.findRequiredView(source, R.id.platform_security_backbtn, "field 'backBtn' and method 'back'");
    target.backBtn = Utils.castView(view, R.id.platform_security_backbtn, "field 'backBtn'", ImageButton.class);
    backBtnView = view;
    // The debouncing listener ignores more clicks until the first one has been handled, so a fast
    // double tap calls back only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // The listener captures the activity, which is why unbind must remove it to let go of the
        // activity.
        target.back(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    PlatformSecurityActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the check above trips on any later call.
    this.target = null;

    target.mSwAll = null;
    target.mTbAutodetectEnabled = null;
    target.webBtn = null;
    target.mTvWin8 = null;
    target.mTvWin = null;
    target.mTvWinPhone = null;
    target.mTbLinux = null;
    target.mTvLinux = null;
    target.mTbPhone = null;
    target.mTbWin = null;
    target.mTbWin8 = null;
    target.mTbIos = null;
    target.mTbAndroid = null;
    target.mTbMacOs = null;
    target.mIvAndroid = null;
    target.mIvWin8 = null;
    target.mIvWin = null;
    target.mIvWinPhone = null;
    target.mIvLinux = null;
    target.mIvIos = null;
    target.mIvMacOs = null;
    target.mIvWeb = null;
    target.mTvWeb = null;
    target.mTvIos = null;
    target.mTvAndroid = null;
    target.mTvMacOs = null;
    target.backBtn = null;

    // Removes the listener that holds the activity, then drops the view reference as well.
    backBtnView.setOnClickListener(null);
    backBtnView = null;
  }
}

/*
 * Binds LoginActivity's view fields and click handlers to the views inside a given root view, in
 * the manner of ButterKnife. The constructor looks up each required view by id, casts it, stores
 * it on the target and, for six of them, attaches a debouncing listener that forwards clicks to a
 * method of the target. The three autologin-related views all call onAutoLogin. Those six views
 * are also kept here so that unbind can detach their listeners. unbind clears every bound field
 * and listener and may run only once.
 */
package im.sum.viewer.login;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.safeum.android.R;

import im.sum.viewer.custom.LoginButton;

public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * Set until unbind runs; null marks the bindings as already cleared.
   */
  private LoginActivity target;

  /**
   * These six fields hold the clickable views as plain View references, only so unbind can remove
   * their listeners.
   */
  private View llCheckerView;

  private View loginButtonView;

  private View mBtnMultiView;

  private View cbAutologinView;

  private View tvAutologinView;

  private View needHelpView;

  /**
   * source must already contain the inflated layout. The quoted description strings are used in
   * the error raised if a view is missing or has the wrong type.
   */
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target.mFlMulti = Utils.findRequiredViewAsType(source, R.id.fl_multi, "field 'mFlMulti'", FrameLayout.class);
    View view;
    // The lookup and the cast are done as two steps so the uncast view can be kept for listener
    // removal and also given a listener.
    view = Utils.findRequiredView(source, R.id.ll_checker, "field 'mLlChecker' and method 'onAutoLogin'");
    target.mLlChecker = Utils.castView(view, R.id.ll_checker, "field 'mLlChecker'", LinearLayout.class);
    llCheckerView = view;
    // A debouncing listener drops a click that arrives before the previous one has cleared, so a
    // quick double tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAutoLogin(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.loginButton, "field 'loginButton' and method 'onLogin'");
    target.loginButton = Utils.castView(view, R.id.loginButton, "field 'loginButton'", LoginButton.class);
    loginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onLogin(clickedView);
      }
    });
    target.signUpBtn = Utils.findRequiredViewAsType(source, R.id.sign_up_button, "field 'signUpBtn'", Button.class);
    view = Utils.findRequiredView(source, R.id.btn_multi, "field 'mBtnMulti' and method 'multi'");
    target.mBtnMulti = Utils.castView(view, R.id.btn_multi, "field 'mBtnMulti'", Button.class);
    mBtnMultiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.multi(clickedView);
      }
    });
    target.mainView = Utils.findRequiredViewAsType(source, R.id.ll_root, "field 'mainView'", LinearLayout.class);
    target.switchAuthImageView = Utils.findRequiredViewAsType(source, R.id.iv_switch_auth, "field 'switchAuthImageView'", ImageView.class);
    target.mIvInformer = Utils.findRequiredViewAsType(source, R.id.iv_informer, "field 'mIvInformer'", ImageView.class);
    target.arrowDownIm = Utils.findRequiredViewAsType(source, R.id.arrow_down, "field 'arrowDownIm'", ImageView.class);
    // The checkbox, its label and the row at ll_checker share onAutoLogin. The handler receives
    // the clicked view, so it can tell which one was tapped.
    view = Utils.findRequiredView(source, R.id.cb_autologin, "field 'mCbAutologin' and method 'onAutoLogin'");
    target.mCbAutologin = Utils.castView(view, R.id.cb_autologin, "field 'mCbAutologin'", CheckBox.class);
    cbAutologinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAutoLogin(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_autologin, "field 'mTvAutologin' and method 'onAutoLogin'");
    target.mTvAutologin = Utils.castView(view, R.id.tv_autologin, "field 'mTvAutologin'", TextView.class);
    tvAutologinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAutoLogin(clickedView);
      }
    });
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_container, "field 'mScrollView'", ScrollView.class);
    target.mLlInformer = Utils.findRequiredViewAsType(source, R.id.ll_informer, "field 'mLlInformer'", LinearLayout.class);
    target.mFlMain = Utils.findRequiredViewAsType(source, R.id.fl_main, "field 'mFlMain'", FrameLayout.class);
    target.mTvInformer = Utils.findRequiredViewAsType(source, R.id.tv_informer, "field 'mTvInformer'", TextView.class);
    target.mIvLoginProgress = Utils.findRequiredViewAsType(source, R.id.iv_login_progress, "field 'mIvLoginProgress'", ImageView.class);
    target.mPbLoginProgress = Utils.findRequiredViewAsType(source, R.id.pb_login_progress, "field 'mPbLoginProgress'", CircularProgressView.class);
    // The handler name onHeedHelp must match the method declared on LoginActivity.
    view = Utils.findRequiredView(source, R.id.need_help, "field 'mNeedHelp' and method 'onHeedHelp'");
    target.mNeedHelp = Utils.castView(view, R.id.need_help, "field 'mNeedHelp'", TextView.class);
    needHelpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onHeedHelp(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind fails here instead of dereferencing nulled views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, every bound field on the activity is null, so code that runs after unbind must
    // not use them.
    target.mFlMulti = null;
    target.mLlChecker = null;
    target.loginButton = null;
    target.signUpBtn = null;
    target.mBtnMulti = null;
    target.mainView = null;
    target.switchAuthImageView = null;
    target.mIvInformer = null;
    target.arrowDownIm = null;
    target.mCbAutologin = null;
    target.mTvAutologin = null;
    target.mScrollView = null;
    target.mLlInformer = null;
    target.mFlMain = null;
    target.mTvInformer = null;
    target.mIvLoginProgress = null;
    target.mPbLoginProgress = null;
    target.mNeedHelp = null;

    // The anonymous listeners capture the constructor's target parameter. Removing them drops that
    // reference to the activity even though this.target is already null.
    llCheckerView.setOnClickListener(null);
    llCheckerView = null;
    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    mBtnMultiView.setOnClickListener(null);
    mBtnMultiView = null;
    cbAutologinView.setOnClickListener(null);
    cbAutologinView = null;
    tvAutologinView.setOnClickListener(null);
    tvAutologinView = null;
    needHelpView.setOnClickListener(null);
    needHelpView = null;
  }
}

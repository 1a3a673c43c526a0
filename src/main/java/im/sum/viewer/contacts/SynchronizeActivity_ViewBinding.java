/*
 * Binds the views of a SynchronizeActivity layout into the activity's fields and routes four
 * button clicks to its handler methods. unbind undoes all of this. The constructor looks up each
 * id under the given source view and stores the result in the target. For each clickable view it
 * also keeps a private reference, so unbind can detach the listener it installed. unbind must run
 * at most once, because a second call finds target cleared and throws.
 */
package im.sum.viewer.contacts;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import im.sum.viewer.R;
import im.sum.viewer.custom.EmptyRecyclerView;

/**
 * Holds the activity only between construction and unbind. The four View fields exist solely so
 * unbind can remove the click listeners set in the constructor.
 */
public class SynchronizeActivity_ViewBinding implements Unbinder {
  private SynchronizeActivity target;

  private View mIbBackView;
  private View mIbSearchClearView;
  private View mBtnSelectAllView;
  private View mBtnSendContactsView;

  public SynchronizeActivity_ViewBinding(SynchronizeActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws an exception naming the field if the id is absent from the
    // source hierarchy. A layout missing any of these ids therefore fails at bind time, not later
    // with a null field.
    target.mFlAccessDenied = Utils.findRequiredViewAsType(source, R.id.flAccessDenied, "field 'mFlAccessDenied'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.ibBack, "field 'mIbBack' and method 'onBack'");
    target.mIbBack = Utils.castView(view, R.id.ibBack, "field 'mIbBack'", ImageButton.class);
    mIbBackView = view;
    // The debouncing listener suppresses rapid repeat clicks, then forwards the clicked view to
    // onBack.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ibSearchClear, "field 'mIbSearchClear' and method 'onClick'");
    target.mIbSearchClear = Utils.castView(view, R.id.ibSearchClear, "field 'mIbSearchClear'", ImageButton.class);
    mIbSearchClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mLvPhoneContacts = Utils.findRequiredViewAsType(source, R.id.lv_phone_contacts_sync, "field 'mLvPhoneContacts'", EmptyRecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btnSelectAll, "field 'mBtnSelectAll' and method 'onSelectAll'");
    target.mBtnSelectAll = Utils.castView(view, R.id.btnSelectAll, "field 'mBtnSelectAll'", Button.class);
    mBtnSelectAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectAll(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSend, "field 'mBtnSendContacts' and method 'onSendContacts'");
    target.mBtnSendContacts = Utils.castView(view, R.id.btnSend, "field 'mBtnSendContacts'", Button.class);
    mBtnSendContactsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendContacts(p0);
      }
    });
    target.mTvAccessDenied = Utils.findRequiredViewAsType(source, R.id.tvAccessDenied, "field 'mTvAccessDenied'", TextView.class);
    target.mLlSearch = Utils.findRequiredViewAsType(source, R.id.llSearch, "field 'mLlSearch'", LinearLayout.class);
    target.mEtSearch = Utils.findRequiredViewAsType(source, R.id.etSearch, "field 'mEtSearch'", EditText.class);
    // These two are kept as plain View with no cast, so any view type in the layout satisfies
    // them.
    target.mRecyclerLayout = Utils.findRequiredView(source, R.id.recycler_layout, "field 'mRecyclerLayout'");
    target.mBelowLayout = Utils.findRequiredView(source, R.id.button_block, "field 'mBelowLayout'");
  }

  @Override
  public void unbind() {
    SynchronizeActivity target = this.target;
    // target is copied to a local and the field is cleared before the fields are nulled, so a
    // repeated unbind throws instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFlAccessDenied = null;
    target.mIbBack = null;
    target.mIbSearchClear = null;
    target.mLvPhoneContacts = null;
    target.mBtnSelectAll = null;
    target.mBtnSendContacts = null;
    target.mTvAccessDenied = null;
    target.mLlSearch = null;
    target.mEtSearch = null;
    target.mRecyclerLayout = null;
    target.mBelowLayout = null;

    // Each listener is an anonymous class that captures target, so removing it stops the views
    // from keeping the activity reachable.
    mIbBackView.setOnClickListener(null);
    mIbBackView = null;
    mIbSearchClearView.setOnClickListener(null);
    mIbSearchClearView = null;
    mBtnSelectAllView.setOnClickListener(null);
    mBtnSelectAllView = null;
    mBtnSendContactsView.setOnClickListener(null);
    mBtnSendContactsView = null;
  }
}

/*
 * Holds the context of a chat event (activity, contact or group, send mode and account), read
 * through getters. The private constructor stops code outside the class from creating instances.
 */
package im.sum.event.argument;

import android.app.Activity;

import com.google.common.base.MoreObjects;

import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.static_data.AppState;
import im.sum.store.Account;

public final class ChatEventArg {
  private ChatEventArg() {}

  private Activity activity;

  private Contact contact;
  /**
   * Has no getter and is read only by toString.
   */
  private GroupData group;
  private AppState.SendCode chatMode;
  /**
   * Defaults to false and is left out of toString.
   */
  private boolean isGroup;

  private Account account;

  public Activity getActivity() {
    return this.activity;
  }

  public Contact getContact() {
    return this.contact;
  }

  public AppState.SendCode getChatMode() {
    return this.chatMode;
  }

  public boolean isGroup() {
    return this.isGroup;
  }

  public Account getAccount() {
    return this.account;
  }

  @Override
  public String toString() {
    // omitNullValues drops null fields, so an instance with only a contact set prints just that
    // one entry.
    return MoreObjects.toStringHelper(this)
        .add("activity", activity)
        .add("chatMode", chatMode)
        .add("contact", contact)
        .add("group", group)
        .add("account", account)
        .omitNullValues()
        .toString();
  }

  /**
   * Returns false when no contact is set; otherwise it returns the contact's own answer.
   */
  public boolean isSafeUM() {
    return this.contact != null && this.contact.isSafeUM();
  }
}

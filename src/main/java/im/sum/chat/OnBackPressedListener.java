/*
 * Declares a presence query and a profile-fragment presence setter.
 */
package im.sum.chat;

public interface OnBackPressedListener {
  boolean isFragmentPresent();

  void setProfileFragmentPresent(boolean present);
}

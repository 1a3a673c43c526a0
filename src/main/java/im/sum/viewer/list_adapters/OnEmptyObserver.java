/*
 * Callback taking one boolean; SynchronizeAdapter passes true when its cursor has no rows.
 */
package im.sum.viewer.list_adapters;

public interface OnEmptyObserver {
    void isEmptyPhoneBook(boolean isEmpty);
}

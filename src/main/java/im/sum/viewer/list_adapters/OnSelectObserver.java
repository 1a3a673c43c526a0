/*
 * Callback taking one boolean; SynchronizeAdapter passes true while at least one item is checked.
 */
package im.sum.viewer.list_adapters;

public interface OnSelectObserver {
    void onItemSelected(boolean isSelected);
}

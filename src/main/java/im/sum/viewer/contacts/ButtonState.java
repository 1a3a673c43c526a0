/*
 * Two-state flag for the select-all button of the contact sync screen.
 */
package im.sum.viewer.contacts;

enum ButtonState {
    SELECTED,
    UNSELECTED
}

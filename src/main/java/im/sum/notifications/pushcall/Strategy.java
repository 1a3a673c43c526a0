/*
 * Generic interface with no members.
 */
package im.sum.notifications.pushcall;

public interface Strategy<T> {

}

/*
 * Marker interface with no members.
 */
package im.sum.event.argument;

public interface EventArg {
}

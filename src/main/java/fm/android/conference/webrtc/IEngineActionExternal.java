/*
 * Marker interface with no members.
 */
package fm.android.conference.webrtc;

public interface IEngineActionExternal {
}

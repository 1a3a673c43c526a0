package fm.android.conference.webrtc;

/**
 * Application-wide calls handler a call controller may be given by the app's injector.
 */
public class ApplicationCallsHandler {
}

/*
 * Holds one conference participant row: its login, avatar and call status. Each status carries a
 * string resource id in its text field.
 */
package im.sum.viewer.calls;

import android.graphics.drawable.Drawable;

public class CallParticipantItem {

    public String login;
    public Drawable avatar;
    public CallStatus callStatus;

    public enum CallStatus {
        CONNECTED(R.string.conrefence_call_state_connected),
        WAITING_TO_CONNECT(R.string.conference_call_state_waiting_to_connect),
        FUNC_UNAVAILABLE(R.string.conference_call_state_func_unavailable),
        YOU(R.string.conference_call_state_you);

        public int text;

        CallStatus(int text) {
            this.text = text;
        }
    }
}

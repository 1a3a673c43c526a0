/*
 * Runs a group audio call of three: the app's account and two PlainPeer clients in a room the
 * server creates. b offers with a fixed SDP, and the app opens its incoming screen. Accepting
 * sends b an answer and c an offer, c's answer connects it, and c's bye turns its row to
 * Unavailable without ending the call. The local hang-up then sends b a bye that carries the room
 * id. candidate, logIn and statuses are also used by AudioCallTest.
 */
package fm.android.conference.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.safeum.android.R;

import im.sum.connections.AccountConnections.ConnectionType;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.server.PlainPeer;
import standin.server.StandInServer;
import standin.server.Wait;
import standin.server.actions.GroupActions;

@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {

    /**
     * A minimal audio-only session description with one media line and one codec, used both as b's
     * offer and as c's answer.
     */
    public static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 0\r\n"
            + "c=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendrecv\r\na=rtpmap:0 PCMU/8000\r\n";
    static final String CANDIDATE = "candidate:1 1 udp 1 127.0.0.1 9 typ host";

    @Test
    public void groupCallOfThreeWithParticipantsJoiningAndLeaving() throws Exception {
        StandInServer server = StandInServer.startForTests();
        // The remainder keeps the suffix to at most eight digits; for example, nanoTime
        // 123456789012 gives 56789012 and room room56789012.
        String n = String.valueOf(System.nanoTime() % 100_000_000), room = "room" + n;
        PlainPeer b = new PlainPeer(server, "gb" + n), c = new PlainPeer(server, "gc" + n);
        GroupActions.createRoom(server, room, "Team", "ga" + n, b.login, c.login);
        Account a = logIn(server, "ga" + n);
        // The room reaches the account from the server, so it is waited for before any signal
        // names it.
        Wait.until(() -> a.getGroup(room) != null);

        b.signal(a.getLogin(), room, "audiocalloffer", new JSONObject().put("type", "offer").put("sdp", SDP));
        b.signal(a.getLogin(), room, "audiocallcandidate", candidate());
        // peek leaves the intent in place; get then takes it out so it can be checked and
        // launched.
        Wait.until(() -> shadowOf(SUMApplication.app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(SUMApplication.app()).getNextStartedActivity();
        assertEquals(a.getLogin(), intent.getStringExtra("RECEIVER_LOGIN"));
        AudioCallActivity screen = Robolectric.buildActivity(AudioCallActivity.class, intent).setup().get();
        // The incoming screen shows the room's name, not the caller's login.
        assertEquals("Team", ((TextView) screen.findViewById(R.id.sender_login)).getText().toString());
        Wait.until(() -> c.last("audiocallupdate") != null);

        screen.findViewById(R.id.accept_call).performClick();
        statuses(screen);
        Wait.until(() -> b.last("audiocallanswer") != null && c.last("audiocalloffer") != null);
        // After accepting, two rows are connected and c, which has been offered but has not
        // answered, waits.
        Wait.until(() -> statuses(screen).equals(List.of("Connected", "Connected", "Waiting to connect")));

        c.signal(a.getLogin(), room, "audiocallanswer", new JSONObject().put("type", "answer").put("sdp", SDP));
        c.signal(a.getLogin(), room, "audiocallcandidate", candidate());
        Wait.until(() -> statuses(screen).equals(List.of("Connected", "Connected", "Connected")));

        // After c's bye only its row changes, and the screen stays open for the others.
        c.signal(room, room, "audiocallbye", null);
        Wait.until(() -> statuses(screen).equals(List.of("Connected", "Connected", "Unavailable")));
        assertTrue(!screen.isFinishing());

        screen.findViewById(R.id.btn_cancel).performClick();
        Wait.until(() -> b.last("audiocallbye") != null);
        // The hang-up's bye names the room, so b can tell which group call ended.
        assertEquals(room, b.last("audiocallbye").getString("roomid"));
        assertTrue(screen.isFinishing());
    }

    public static JSONObject candidate() throws Exception {
        return new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", CANDIDATE);
    }

    /** The app's current account, logged in on the contacts and messages servers. */
    public static Account logIn(StandInServer server, String login) throws Exception {
        Account account = SUMApplication.app().getCurrentAccount();
        account.setLogin(login);
        account.setSessionID(server.store().create(login).newSession());
        account.getConnections().resume(ConnectionType.AUTH);
        Wait.until(() -> account.getServerPublicKey().isPresent());
        account.getConnections().resume(ConnectionType.CONTACTS);
        Wait.until(() -> account.getConnections().getContactsClient().isConnectedSUM());
        account.getConnections().resume(ConnectionType.MESSAGES);
        Wait.until(() -> account.getConnections().getMessagesClient().isConnectedSUM());
        return account;
    }

    /** The states the participants page of the call screen shows, row by row. */
    static List<String> statuses(AudioCallActivity screen) {
        List<String> statuses = new ArrayList<>();
        View pager = screen.findViewById(R.id.pager);
        pager.measure(1000, 1000);
        pager.layout(0, 0, 1000, 1000);
        RecyclerView list = screen.getAudioTransactionFragment().getAudioParticipantsFragment().getView()
                .findViewById(R.id.participantsRecycler);
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            statuses.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.item_call_participant_desc)).getText().toString());
        }
        return statuses;
    }
}

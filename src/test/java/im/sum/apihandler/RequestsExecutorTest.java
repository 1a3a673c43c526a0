/*
 * Checks how a request executed on the account's AuthClient reaches its AbstractInvoker. A reply
 * runs the sync callback, then background, then success or error, and the last two run on the main
 * looper. A request with no reply ends in a single timeout call after its waiting time. Before
 * each test the StandInServer is started with two Test handlers: Echo answers with the request's
 * text and Silent never answers. Each callback appends a tagged line to the shared calls list,
 * which the tests poll and then compare.
 */
package im.sum.apihandler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.sum.connections.AccountConnections;
import im.sum.connections.AuthClient;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.SUMApplication;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInServer;
import standin.server.Wait;

@RunWith(RobolectricTestRunner.class)
public class RequestsExecutorTest {

    /**
     * Callbacks write to this list from other threads while the test thread polls and iterates it,
     * hence a copy-on-write list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private AuthClient client;

    @AfterClass
    public static void stopServer() throws Exception {
        // The server is started in every @Before but stopped only once, after all tests of the
        // class.
        StandInServer.stopForTests();
    }

    @Before
    public void connect() throws Exception {
        StandInServer server = StandInServer.startForTests();
        server.on("Test", "Echo", call -> call.reply(new JSONObject().put("text", call.string("text"))));
        server.on("Test", "Silent", call -> { });
        AccountConnections connections = SUMApplication.app().getCurrentAccount().getConnections();
        connections.resume(AccountConnections.ConnectionType.AUTH);
        client = connections.getAuthClient();
        // Waiting for the connection here keeps connection setup out of the timeout test's
        // measured time.
        Wait.until(client::isConnectedSUM);
    }

    @Test
    public void replyReachesTheRequestsInvokerInOrder() throws Exception {
        request("Echo", 20_000).execute(client);
        request("Unknown", 20_000).execute(client);
        // Two requests with three callbacks each give six entries. Their callbacks can interleave,
        // so order() checks each request's order on its own.
        Wait.until(() -> calls.size() == 6);
        assertEquals("[sync Echo hi, background Echo hi, success Echo hi]", order("Echo").toString());
        // No handler is registered for Unknown. The reply is an error whose comment is
        // UnknownAction, which result() returns.
        assertEquals("[sync Unknown UnknownAction, background Unknown UnknownAction, error Unknown UnknownAction]",
                order("Unknown").toString());
    }

    @Test
    public void requestWithNoReplyEndsInTimeout() throws Exception {
        long start = System.currentTimeMillis();
        request("Silent", 500).execute(client);
        Wait.until(() -> !calls.isEmpty());
        // There is only one entry: a request with no reply gets neither the sync nor the
        // background callback.
        assertEquals("[timeout Silent]", calls.toString());
        // The timeout must not fire before the 500 ms waiting time set above.
        assertEquals(true, System.currentTimeMillis() - start >= 500);
    }

    private List<String> order(String subaction) {
        List<String> found = new CopyOnWriteArrayList<>();
        for (String call : calls) {
            // The leading space matches the subaction that follows the tag, so Echo entries and
            // Unknown entries never match each other.
            if (call.contains(" " + subaction)) found.add(call);
        }
        return found;
    }

    private AbstractJMessage request(String subaction, long waitingTime) {
        // The subaction is pasted into the JSON text unescaped, so it must not contain quotes or
        // backslashes.
        TestMessage request = new TestMessage("{\"action\":\"Test\",\"subaction\":\"" + subaction + "\",\"text\":\"hi\"}");
        request.setWaitingTime(waitingTime);
        request.setCallBack(new AbstractInvoker<TestMessage>() {
            @Override
            public void onSynchronHandling(TestMessage response) {
                calls.add("sync " + subaction + " " + response.result());
            }

            @Override
            public void onBackground(TestMessage response) {
                calls.add("background " + subaction + " " + response.result());
            }

            @Override
            public void onSuccess(TestMessage response) {
                // Success and error must be delivered on the main looper; sync and background are
                // not checked for a thread.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                calls.add("success " + subaction + " " + response.result());
            }

            @Override
            public void onError(TestMessage response) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                calls.add("error " + subaction + " " + response.result());
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage timedOut) {
                assertEquals(request, timedOut);
                calls.add("timeout " + subaction);
            }
        });
        return request;
    }

    static class TestMessage extends AbstractJMessage {
        TestMessage(String json) {
            super(json);
        }

        String result() {
            // For the Echo reply this gives hi, read from text; for an error it gives the comment,
            // e.g. UnknownAction.
            return isSuccess() ? getParameter("text") : getParameter("comment");
        }

        @Override
        public String getID() {
            return getParameter("id");
        }

        @Override
        public AbstractJMessage parseResponse(String response) {
            // Replies are parsed into TestMessage so the callbacks above can call result() on
            // them.
            return new TestMessage(response);
        }
    }
}

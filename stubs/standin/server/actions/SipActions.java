/*
 * Part of the stand-in server (see StandInServer): the telephone gateway of calls to phone numbers
 * (path Sip) as a plain stand-in, and their rates (GetRate, auth path). The gateway's media end is
 * a peer connection of the org.webrtc stand-in (no audio flows): it answers the app's offer, and
 * makes the offer of a call from a number. Console: "sipcall <login> <number>" rings the login
 * from the number, "sipbye <login>" hangs up on the number's side.
 */
package standin.server.actions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.server.Actions;
import standin.server.Call;
import standin.server.ServerAccount;
import standin.server.StandInServer;

public class SipActions implements Actions {

    /** Number prefix, euros per minute, country; the longest matching prefix counts. */
    private static final String[][] RATES = {
            {"1", "0.02", "USA"},
            {"33", "0.04", "France"},
            {"380", "0.12", "Ukraine"},
            {"44", "0.03", "United Kingdom"},
            {"49", "0.03", "Germany"},
            {"4930", "0.02", "Germany"},
            {"7", "0.05", "Russia"},
            {"86", "0.04", "China"},
    };

    /** Key of the call going on in an account's data. */
    public static final String CALL = "sipCall";
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.on("Security", "GetRate", this::getRate);
        server.on("SIP", "Offer", this::offer);
        server.on("SIP", "Answer", this::answer);
        server.on("SIP", "Bye", this::bye);
        server.command("sipcall", this::ring);
        server.command("sipbye", this::hangUp);
    }

    static String[] rate(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        String[] best = null;
        for (String[] rate : RATES) {
            if (digits.startsWith(rate[0]) && (best == null || rate[0].length() > best[0].length())) best = rate;
        }
        return best;
    }

    private void getRate(Call call) throws Exception {
        String[] rate = rate(call.string("destination"));
        if (rate == null) {
            // A number with no route: a success with no rate and no country (the dial pad shows
            // "0€" and no country).
            call.reply(new JSONObject());
            return;
        }
        call.reply(new JSONObject().put("rate", rate[1]).put("country", rate[2]));
    }

    /** The app calls a number: the gateway answers at once (the number picks up). */
    private void offer(Call call) throws Exception {
        JSONObject request = call.request.getJSONObject("data");
        String number = request.getString("callee");
        String login = call.peer.login;
        if (login == null) {
            call.fail("NotLoggedIn");
            return;
        }
        Map<String, Object> data = data(login);
        if (data.containsKey(CALL)) {
            call.send(new JSONObject().put("status", "Error").put("comment", "CallOfferExists"));
            return;
        }
        if (rate(number) == null) {
            call.send(new JSONObject().put("status", "Error").put("comment", "UnknownDestination")
                    .put("detail", "No route to " + number));
            return;
        }
        GatewayCall gateway = new GatewayCall(number);
        data.put(CALL, gateway);
        JSONObject offer = request.getJSONObject("offer");
        SessionDescription answer;
        try {
            answer = gateway.describe(new SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")));
        } catch (Exception e) {
            data.remove(CALL);
            gateway.close();
            throw e;
        }
        gateway.addCandidates(request.optJSONArray("candidates"));
        StandInServer.log("SIP call " + login + " -> " + number + " answered");
        call.reply(new JSONObject().put("data", new JSONObject().put("callee", number)
                .put("answer", new JSONObject().put("type", "answer").put("sdp", answer.description))
                .put("candidates", gateway.candidates)));
    }

    /** The app takes a call from a number. */
    private void answer(Call call) throws Exception {
        GatewayCall gateway = (GatewayCall) data(call.peer.login).get(CALL);
        JSONObject data = call.request.getJSONObject("data");
        if (gateway == null || !gateway.number.equals(data.optString("caller"))) return;
        gateway.connection.setRemoteDescription(gateway.observer(new CompletableFuture<>()),
                new SessionDescription(SessionDescription.Type.ANSWER, data.getJSONObject("answer").getString("sdp")));
        gateway.addCandidates(data.optJSONArray("candidates"));
        StandInServer.log("SIP call " + gateway.number + " -> " + call.peer.login + " answered");
    }

    private void bye(Call call) {
        GatewayCall gateway = (GatewayCall) data(call.peer.login).remove(CALL);
        if (gateway != null) {
            gateway.close();
            StandInServer.log("SIP call of " + call.peer.login + " with " + gateway.number + " ended");
        }
    }

    private void ring(String[] args) throws Exception {
        String login = args[0];
        String number = args[1];
        Map<String, Object> data = data(login);
        if (server.peers(login, "Sip").isEmpty() || data.containsKey(CALL)) {
            StandInServer.log("sipcall: " + login + " is not on the SIP path or is in a call");
            return;
        }
        GatewayCall gateway = new GatewayCall(number);
        data.put(CALL, gateway);
        SessionDescription offer;
        try {
            offer = gateway.describe(null);
        } catch (Exception e) {
            data.remove(CALL);
            gateway.close();
            throw e;
        }
        server.push(login, "Sip", new JSONObject().put("action", "SIP").put("subaction", "Offer")
                .put("data", new JSONObject().put("caller", number).put("callee", login)
                        .put("offer", new JSONObject().put("type", "offer").put("sdp", offer.description))
                        .put("candidates", gateway.candidates)));
        StandInServer.log("SIP call " + number + " -> " + login + " ringing");
    }

    private void hangUp(String[] args) throws Exception {
        GatewayCall gateway = (GatewayCall) data(args[0]).remove(CALL);
        if (gateway == null) return;
        gateway.close();
        server.push(args[0], "Sip", new JSONObject().put("action", "SIP").put("subaction", "Bye")
                .put("data", new JSONObject().put("from", gateway.number)));
        StandInServer.log("SIP call of " + args[0] + " with " + gateway.number + " hung up by the number");
    }

    /** The account's data (none kept for a login the store does not know). */
    private Map<String, Object> data(String login) {
        ServerAccount account = login == null ? null : server.store().account(login);
        return account == null ? new HashMap<>() : account.data;
    }

    /** The gateway's end of one call: a peer connection sending one audio track. */
    public static final class GatewayCall implements PeerConnection.Observer {
        final String number;
        final PeerConnectionFactory factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        public final PeerConnection connection;
        /** Local candidates as the app reads them: {label, candidate}. */
        final JSONArray candidates = new JSONArray();
        private final CountDownLatch gathered = new CountDownLatch(1);

        GatewayCall(String number) {
            this.number = number;
            connection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()),
                    new MediaConstraints(), this);
            MediaStream stream = factory.createLocalMediaStream("gateway");
            stream.addTrack(factory.createAudioTrack("gateway-audio", factory.createAudioSource(new MediaConstraints())));
            connection.addStream(stream);
        }

        /** Makes the local offer (remote null) or the answer to the remote offer, set once gathered. */
        SessionDescription describe(SessionDescription remoteOffer) throws Exception {
            CompletableFuture<SessionDescription> made = new CompletableFuture<>();
            if (remoteOffer != null) {
                connection.setRemoteDescription(observer(made), remoteOffer);
                connection.createAnswer(observer(made), new MediaConstraints());
            } else {
                connection.createOffer(observer(made), new MediaConstraints());
            }
            SessionDescription local = made.get(5, TimeUnit.SECONDS);
            connection.setLocalDescription(observer(made), local);
            gathered.await(5, TimeUnit.SECONDS);
            return local;
        }

        void addCandidates(JSONArray list) {
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject c = list.optJSONObject(i);
                connection.addIceCandidate(new IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate")));
            }
        }

        SdpObserver observer(CompletableFuture<SessionDescription> made) {
            return new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sdp) {
                    made.complete(sdp);
                }

                @Override
                public void onSetSuccess() {
                }

                @Override
                public void onCreateFailure(String error) {
                    made.completeExceptionally(new IllegalStateException(error));
                }

                @Override
                public void onSetFailure(String error) {
                    made.completeExceptionally(new IllegalStateException(error));
                    StandInServer.log("SIP " + number + ": " + error);
                }
            };
        }

        void close() {
            connection.dispose();
            factory.dispose();
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (newState == PeerConnection.IceConnectionState.CONNECTED) StandInServer.log("SIP " + number + ": media connected");
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            if (newState == PeerConnection.IceGatheringState.COMPLETE) gathered.countDown();
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            try {
                candidates.put(new JSONObject().put("label", candidate.sdpMLineIndex).put("candidate", candidate.sdp));
            } catch (Exception ignored) {
            }
        }
    }
}

// Stand-in for the WebRTC library's org.webrtc.PeerConnection (the native media engine is not
// built here). It does the signalling half of a call for real: writes SDP offers and answers for
// one audio m-line (the answer takes the codecs it shares with the remote offer), keeps the
// signalling state machine, gathers host candidates (one bound UDP socket per local IPv4 address;
// no STUN/TURN traffic, so no srflx/relay candidates) and reports ICE as CONNECTED once both
// descriptions are set and a remote candidate is known. No media flows. Work and observer calls
// run on the factory's signalling thread, as in the library.
package org.webrtc;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Called on the signalling thread. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);
    }

    /** Payload type, rtpmap value and fmtp of the codecs offered, in order of preference. */
    private static final String[][] CODECS = {
            {"111", "opus/48000/2", "minptime=10;useinbandfec=1"},
            {"103", "ISAC/16000", null},
            {"9", "G722/8000", null},
            {"0", "PCMU/8000", null},
            {"8", "PCMA/8000", null},
            {"126", "telephone-event/8000", null},
    };
    private static final String ICE_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final PeerConnectionFactory factory;
    /**
     * Only the gathering policy is read from the configuration; the ICE servers in it are never
     * used.
     */
    private final RTCConfiguration config;
    private final Observer observer;

    private final String ufrag = randomString(4);
    private final String pwd = randomString(24);
    private final String fingerprint = newFingerprint();
    private final String cname = randomString(16);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 2;

    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<AudioTrack, RtpSender> senders = new LinkedHashMap<>();
    private final Map<AudioTrack, Long> ssrcs = new LinkedHashMap<>();
    private final List<DatagramSocket> sockets = new ArrayList<>();

    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private Sdp remote;
    private int remoteCandidates;
    private volatile boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        factory.post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            String receive = constraints == null ? null : constraints.find("OfferToReceiveAudio");
            List<AudioTrack> tracks = localAudioTracks();
            boolean send = !tracks.isEmpty();
            boolean recv = receive != null ? Boolean.parseBoolean(receive)
                    : send || (remote != null && remote.hasAudio());
            StringBuilder sdp = sessionHeader(send || recv ? "audio" : null);
            if (send || recv) {
                List<String[]> codecs = new ArrayList<>();
                Collections.addAll(codecs, CODECS);
                appendAudio(sdp, "UDP/TLS/RTP/SAVPF", codecs, "actpass", "audio",
                        direction(send, recv), tracks);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        factory.post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is closed.");
                return;
            }
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER
                    && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than"
                        + " have-remote-offer or have-local-pranswer.");
                return;
            }
            List<AudioTrack> tracks = localAudioTracks();
            List<String> accepted = new ArrayList<>();
            StringBuilder body = new StringBuilder();
            for (Sdp.Media m : remote.media) {
                List<String[]> common = "audio".equals(m.kind) ? m.commonCodecs() : new ArrayList<>();
                if (common.isEmpty()) {
                    line(body, "m=" + m.kind + " 0 " + m.proto + " " + String.join(" ", m.formats));
                    if (m.mid != null) line(body, "a=mid:" + m.mid);
                    continue;
                }
                String mid = m.mid != null ? m.mid : String.valueOf(remote.media.indexOf(m));
                accepted.add(mid);
                boolean send = !tracks.isEmpty() && ("sendrecv".equals(m.direction) || "recvonly".equals(m.direction));
                boolean recv = "sendrecv".equals(m.direction) || "sendonly".equals(m.direction);
                appendAudio(body, m.proto, common, "active".equals(m.setup) ? "passive" : "active", mid,
                        direction(send, recv), send ? tracks : new ArrayList<>());
            }
            StringBuilder sdp = sessionHeader(remote.bundle && !accepted.isEmpty() ? String.join(" ", accepted) : null);
            sdp.append(body);
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        factory.post(() -> {
            String error = check(sdp, true);
            if (error != null) {
                sdpObserver.onSetFailure("Failed to set local " + typeName(sdp) + " sdp: " + error);
                return;
            }
            Sdp parsed = Sdp.parse(sdp.description);
            localDescription = sdp;
            changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
                    : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_LOCAL_PRANSWER
                    : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (iceGatheringState == IceGatheringState.NEW && !parsed.media.isEmpty()) {
                Sdp.Media first = parsed.media.get(0);
                gather(first.mid != null ? first.mid : "0");
            }
            checkConnected();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        factory.post(() -> {
            String error = check(sdp, false);
            if (error != null) {
                sdpObserver.onSetFailure("Failed to set remote " + typeName(sdp) + " sdp: " + error);
                return;
            }
            remote = Sdp.parse(sdp.description);
            remoteDescription = sdp;
            remoteCandidates += remote.candidates;
            changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
                    : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER
                    : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            checkConnected();
        });
    }

    /** False when there is no remote description yet, or the candidate is malformed or for no m-line. */
    public boolean addIceCandidate(final IceCandidate candidate) {
        return factory.call(() -> {
            if (closed || remote == null || candidate == null || !validCandidate(candidate.sdp)) {
                return false;
            }
            boolean midKnown = false;
            for (Sdp.Media m : remote.media) midKnown |= m.mid != null && m.mid.equals(candidate.sdpMid);
            if (!midKnown && (candidate.sdpMLineIndex < 0 || candidate.sdpMLineIndex >= remote.media.size())) {
                return false;
            }
            remoteCandidates++;
            checkConnected();
            return true;
        }, false);
    }

    public boolean addStream(final MediaStream stream) {
        return factory.call(() -> {
            if (closed || localStreams.contains(stream)) return false;
            return localStreams.add(stream);
        }, false);
    }

    public void removeStream(final MediaStream stream) {
        factory.call(() -> localStreams.remove(stream), false);
    }

    /** One sender per local audio track, the same object on every call. */
    public List<RtpSender> getSenders() {
        // The library disposes the senders from the previous call and returns new objects in an
        // unmodifiable list each time; here a track keeps its sender until it leaves the local
        // streams, and the list can be changed.
        return factory.call(() -> {
            List<AudioTrack> tracks = localAudioTracks();
            senders.keySet().retainAll(tracks);
            List<RtpSender> list = new ArrayList<>();
            for (AudioTrack track : tracks) {
                RtpSender sender = senders.get(track);
                if (sender == null) {
                    sender = new RtpSender(track, this);
                    senders.put(track, sender);
                }
                list.add(sender);
            }
            return list;
        }, new ArrayList<RtpSender>());
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public void close() {
        factory.call(() -> {
            if (closed) return null;
            closed = true;
            for (DatagramSocket socket : sockets) socket.close();
            sockets.clear();
            changeSignaling(SignalingState.CLOSED);
            changeIce(IceConnectionState.CLOSED);
            return null;
        }, null);
    }

    /** Closes the connection and disposes of the local streams it was sending. */
    public void dispose() {
        close();
        factory.call(() -> {
            for (MediaStream stream : localStreams) stream.dispose();
            localStreams.clear();
            senders.clear();
            return null;
        }, null);
    }

    boolean isClosed() {
        return closed;
    }

    // ---- signalling thread only from here on ----

    private List<AudioTrack> localAudioTracks() {
        List<AudioTrack> tracks = new ArrayList<>();
        for (MediaStream stream : localStreams) tracks.addAll(stream.audioTracks);
        return tracks;
    }

    private String check(SessionDescription sdp, boolean local) {
        if (closed) return "Called when PeerConnection is closed.";
        if (sdp == null || sdp.type == null || sdp.description == null) return "SessionDescription is NULL.";
        Sdp parsed = Sdp.parse(sdp.description);
        if (!parsed.valid) return "Failed to parse SessionDescription.";
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        SignalingState s = signalingState;
        boolean ok = local
                ? (offer ? s == SignalingState.STABLE || s == SignalingState.HAVE_LOCAL_OFFER
                : s == SignalingState.HAVE_REMOTE_OFFER || s == SignalingState.HAVE_LOCAL_PRANSWER)
                : (offer ? s == SignalingState.STABLE || s == SignalingState.HAVE_REMOTE_OFFER
                : s == SignalingState.HAVE_LOCAL_OFFER || s == SignalingState.HAVE_REMOTE_PRANSWER);
        return ok ? null : "Called in wrong state: " + s;
    }

    private static String typeName(SessionDescription sdp) {
        return sdp == null || sdp.type == null ? "null" : sdp.type.canonicalForm();
    }

    private void changeSignaling(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void changeIce(IceConnectionState state) {
        if (iceConnectionState == state) return;
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    /**
     * Only NEW, CHECKING, CONNECTED and CLOSED are ever reported, unlike the library, whose real
     * checks can also give COMPLETED, FAILED or DISCONNECTED.
     */
    private void checkConnected() {
        if (iceConnectionState == IceConnectionState.NEW && localDescription != null
                && remoteDescription != null && remoteCandidates > 0) {
            changeIce(IceConnectionState.CHECKING);
            changeIce(IceConnectionState.CONNECTED);
        }
    }

    /** One host candidate per local IPv4 address (the loopback one only when there is no other). */
    private void gather(String mid) {
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(iceGatheringState);
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) addresses.add(a);
                }
            }
        } catch (Exception ignored) {
            // no interface list: fall back to loopback below
        }
        if (addresses.isEmpty()) addresses.add(InetAddress.getLoopbackAddress());
        int networkId = 0;
        for (InetAddress address : addresses) {
            networkId++;
            DatagramSocket socket;
            try {
                // Nothing ever reads this socket, so a peer's connectivity checks get no reply,
                // unlike the library's.
                socket = new DatagramSocket(0, address);
            } catch (Exception e) {
                continue;
            }
            sockets.add(socket);
            String ip = address.getHostAddress();
            CRC32 crc = new CRC32();
            crc.update(("host" + ip + "udp").getBytes());
            long priority = (126L << 24) + ((long) (65535 - networkId) << 8) + (256 - 1);
            String line = "candidate:" + crc.getValue() + " 1 udp " + priority + " " + ip + " "
                    + socket.getLocalPort() + " typ host generation 0 ufrag " + ufrag + " network-id " + networkId;
            observer.onIceCandidate(new IceCandidate(mid, 0, line));
        }
        // With GATHER_CONTINUALLY the state stays GATHERING and no further candidates come,
        // whereas the library keeps gathering as networks change.
        if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
            iceGatheringState = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(iceGatheringState);
        }
    }

    /** "candidate:<foundation> <component> <udp|tcp> <priority> <address> <port> typ <type> ...". */
    private static boolean validCandidate(String sdp) {
        if (sdp == null) return false;
        String text = sdp.startsWith("a=") ? sdp.substring(2) : sdp;
        if (!text.startsWith("candidate:")) return false;
        String[] t = text.trim().split("\\s+");
        if (t.length < 8 || !t[2].matches("(?i)udp|tcp") || !"typ".equals(t[6])) return false;
        try {
            Integer.parseInt(t[1]);
            Long.parseLong(t[3]);
            int port = Integer.parseInt(t[5]);
            return port >= 0 && port <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private StringBuilder sessionHeader(String bundleMids) {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + sessionVersion++ + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        if (bundleMids != null) line(sdp, "a=group:BUNDLE " + bundleMids);
        StringBuilder wms = new StringBuilder("a=msid-semantic: WMS");
        for (MediaStream stream : localStreams) wms.append(' ').append(stream.getId());
        line(sdp, wms.toString());
        return sdp;
    }

    private void appendAudio(StringBuilder sdp, String proto, List<String[]> codecs, String setup, String mid,
                             String direction, List<AudioTrack> tracks) {
        StringBuilder formats = new StringBuilder();
        for (String[] c : codecs) formats.append(' ').append(c[0]);
        line(sdp, "m=audio 9 " + proto + formats);
        line(sdp, "c=IN IP4 0.0.0.0");
        line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
        line(sdp, "a=ice-ufrag:" + ufrag);
        line(sdp, "a=ice-pwd:" + pwd);
        line(sdp, "a=ice-options:trickle");
        // No certificate or DTLS handshake stands behind this fingerprint, unlike the library's.
        line(sdp, "a=fingerprint:sha-256 " + fingerprint);
        line(sdp, "a=setup:" + setup);
        line(sdp, "a=mid:" + mid);
        line(sdp, "a=" + direction);
        line(sdp, "a=rtcp-mux");
        for (String[] c : codecs) {
            line(sdp, "a=rtpmap:" + c[0] + " " + c[1]);
            if (c[2] != null) line(sdp, "a=fmtp:" + c[0] + " " + c[2]);
        }
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                if (!tracks.contains(track)) continue;
                Long ssrc = ssrcs.get(track);
                if (ssrc == null) {
                    ssrc = RANDOM.nextInt() & 0xffffffffL;
                    ssrcs.put(track, ssrc);
                }
                line(sdp, "a=ssrc:" + ssrc + " cname:" + cname);
                line(sdp, "a=ssrc:" + ssrc + " msid:" + stream.getId() + " " + track.id());
                line(sdp, "a=ssrc:" + ssrc + " mslabel:" + stream.getId());
                line(sdp, "a=ssrc:" + ssrc + " label:" + track.id());
            }
        }
    }

    private static String direction(boolean send, boolean recv) {
        return send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive");
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    private static String randomString(int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
        return s.toString();
    }

    /** SHA-256 of a fresh random key, written as the DTLS fingerprint of this connection. */
    private static String newFingerprint() {
        try {
            byte[] key = new byte[64];
            RANDOM.nextBytes(key);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            StringBuilder s = new StringBuilder();
            for (byte b : digest) {
                if (s.length() > 0) s.append(':');
                s.append(String.format(Locale.US, "%02X", b));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The parts of a remote SDP that answering and candidate checks need. */
    private static class Sdp {
        boolean valid;
        boolean bundle;
        int candidates;
        final List<Media> media = new ArrayList<>();

        static class Media {
            String kind;
            String proto;
            List<String> formats = new ArrayList<>();
            Map<String, String> rtpmap = new LinkedHashMap<>();
            Map<String, String> fmtp = new LinkedHashMap<>();
            String mid;
            String setup;
            String direction = "sendrecv";

            /** The remote payload types (with their numbers) whose codec the stand-in offers too. */
            List<String[]> commonCodecs() {
                List<String[]> common = new ArrayList<>();
                for (String pt : formats) {
                    String map = rtpmap.get(pt);
                    if (map == null) {
                        map = "0".equals(pt) ? "PCMU/8000" : "8".equals(pt) ? "PCMA/8000"
                                : "9".equals(pt) ? "G722/8000" : null;
                    }
                    if (map == null) continue;
                    String[] parts = map.split("/");
                    for (String[] ours : CODECS) {
                        String[] o = ours[1].split("/");
                        if (o[0].equalsIgnoreCase(parts[0]) && parts.length > 1 && o[1].equals(parts[1])) {
                            common.add(new String[]{pt, map, fmtp.get(pt)});
                            break;
                        }
                    }
                }
                return common;
            }
        }

        boolean hasAudio() {
            for (Media m : media) if ("audio".equals(m.kind)) return true;
            return false;
        }

        static Sdp parse(String text) {
            Sdp sdp = new Sdp();
            boolean version = false;
            Media current = null;
            for (String raw : text.split("\r?\n")) {
                String l = raw.trim();
                if (l.startsWith("v=")) {
                    version = true;
                } else if (l.startsWith("m=")) {
                    String[] t = l.substring(2).split("\\s+");
                    if (t.length < 3) return sdp;
                    current = new Media();
                    current.kind = t[0];
                    current.proto = t[2];
                    for (int i = 3; i < t.length; i++) current.formats.add(t[i]);
                    sdp.media.add(current);
                } else if (l.startsWith("a=group:BUNDLE")) {
                    sdp.bundle = true;
                } else if (l.startsWith("a=candidate:")) {
                    sdp.candidates++;
                } else if (current != null && l.startsWith("a=")) {
                    String a = l.substring(2);
                    int colon = a.indexOf(':');
                    String name = colon < 0 ? a : a.substring(0, colon);
                    String value = colon < 0 ? "" : a.substring(colon + 1).trim();
                    int space = value.indexOf(' ');
                    switch (name) {
                        case "mid": current.mid = value; break;
                        case "setup": current.setup = value; break;
                        case "sendrecv": case "sendonly": case "recvonly": case "inactive":
                            current.direction = name; break;
                        case "rtpmap":
                            if (space > 0) current.rtpmap.put(value.substring(0, space), value.substring(space + 1).trim());
                            break;
                        case "fmtp":
                            if (space > 0) current.fmtp.put(value.substring(0, space), value.substring(space + 1).trim());
                            break;
                        default:
                    }
                }
            }
            sdp.valid = version && !sdp.media.isEmpty();
            return sdp;
        }
    }
}

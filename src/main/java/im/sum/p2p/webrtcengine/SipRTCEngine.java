/*
 * Runs one SIP-signalled WebRTC call over the account's SipClient. The constructor fills the ICE
 * server list from the account's current node, builds the peer connection and subscribes to
 * network events. On the calling side, link() asks for an offer. onLocalDescription stores the
 * rewritten SDP, and onIceCandidate collects IPv4 candidates. Once gathering completes,
 * onIceGatheringChange sends one JSON Offer or Answer carrying the SDP and the candidates. On the
 * receiving side, handleSipResponse feeds the remote SDP to receiveOfferAnswer and then its
 * candidates to receiveCandidate. Teardown goes through dispose(true), which sends a Bye, releases
 * media and notifies the listener.
 */
package im.sum.p2p.webrtcengine;

import com.google.common.eventbus.Subscribe;

import im.sum.chat.Utils;
import im.sum.connections.SipClient;
import im.sum.connections.control.NetworkStateReceiver;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.sip.SipBye;
import im.sum.data_types.api.sip.SipCandidateUpdated;
import im.sum.data_types.api.sip.SipData;
import im.sum.data_types.api.sip.SipDataUpdated;
import im.sum.data_types.api.sip.SipOfferAnswerUpdated;
import im.sum.data_types.api.sip.SipQueryUpdated;
import im.sum.data_types.api.sip.SipResponse;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.debuger.DebuggerConfiguration;
import im.sum.event.EventController;
import im.sum.p2p.CallItem;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.engine.P2PState;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Ipv4validator;
import im.sum.utils.Log;
import im.sum.viewer.SToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.PatternSyntaxException;

import org.bradarex.apprtc.AppRTCClient;
import org.bradarex.apprtc.PeerConnectionClient;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;

public class SipRTCEngine implements PeerConnectionClient.PeerConnectionEvents{
    private static final String TAG = "SipRTCEngine";

    /**
     * Construction order matters: iceServers is filled before initPeerConnection() hands that same
     * list to the signaling parameters. The per-call flags and counters are then reset so that a
     * fresh engine sends exactly one offer or answer.
     */
    public SipRTCEngine(Account account, String opponentNumber, ChannelType type, CallListener listener) {
        Log.d(TAG, "SipRTCEngine creation: ");
        this.account = account;
        client = account.getConnections().getSipClient();
        sipData = new SipData(opponentNumber);
        UtilsEngine.addIceServer(this.account, iceServers, this.account.getCurrentNode());
        this.opponentNumber = opponentNumber;
        callItem = new CallItem(false, opponentNumber);
        callItem.setChannelType(type);
        state = P2PState.DOWN;
        initPeerConnection();

        setListener(listener);
        Log.d(getClass().getSimpleName(),TAG);

        if (isLogEnabled) EventController.e(DebugArg.newBuilder()
                .type(DebugType.WBRTC)
                .additional("init call: " + account.getLogin() + " opp: " + opponentNumber)
                .build());

        // registering for network state changes
        sipNetStateListener = new SipNetStateListener();
        registerNetListener();
        suicideTimer = null;
        isOfferAnswer = false;
        // Copy-on-write lets the loop in onIceGatheringChange iterate over a snapshot even if
        // onIceCandidate appends at the same time.
        temporaryOutgoingCandidates = new CopyOnWriteArrayList<IceCandidate>();
        temporaryOutgoingCandidates.clear();
        temporaryOutgoingOfferAnswer=null;
        // Per-type counters that onIceCandidate uses to decide when gathering can be finished by
        // hand.
        iHoctCandidates=0;
        iSrflxCandidates=0;
        iRelayCandidates=0;
        offerSent=false;
    }

    public PeerConnectionClient  getPeerConnectionClient(){
        return peerConnectionClient;
    }


    /**
     * Created once per engine and released only in dispose(true).
     */
    final EglBase eglBase = EglBase.create();
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    /**
     * A one-element array used as a "done" flag: the first dispose(true) sets it, and later calls
     * return before releasing anything a second time.
     */
    private final Boolean[] quit = {false};
    private CallListener listener;

    /*************************************************/
    private boolean isInitiator = false;


    private String opponentNumber;
    private P2PState state;
    /**
     * Only feeds the log line in onIceCandidate.
     */
    private int candidateCount=0;


    private AudioSource audioSources;
    private VideoCapturer videoCapturer;

    /**
     * The Bye gets a random ID that is never negative, because the mask clears the sign bit:
     * nextInt() = -5 (0xFFFFFFFB) becomes 0x7FFFFFFB = 2147483643.
     */
    public void  notifyCommunicationBreak(String to){
        SipBye bye = SipBye.bye(to);
        bye.setID(String.valueOf(new Random().nextInt() & Integer.MAX_VALUE));
        client.send(bye.toString());
    }

    /**
     * Same Bye as the instance method, for callers that hold a SipClient but no engine.
     */
    public static void  notifyCommunicationBreak(String to, SipClient clnt) {
            SipBye bye = SipBye.bye(to);
            bye.setID(String.valueOf(new Random().nextInt() & Integer.MAX_VALUE));
            clnt.send(bye.toString());
    }


    /**
     * The factory must be created before createPeerConnection. The signaling parameters carry the
     * iceServers list prepared in the constructor, and gathering uses GATHER_ONCE. Synchronized
     * with disposePeerConnection, so creation and teardown of peerConnectionClient do not
     * interleave.
     */
    private synchronized void initPeerConnection(){
        Log.d(TAG, "initRTCEngine: Calling to: " + opponentNumber + ", isInitiator: " + isInitiator);

        PeerConnectionClient.PeerConnectionParameters param = new PeerConnectionClient.PeerConnectionParameters(false,
                false,
                false,
                0,
                0,
                0, 0,
                null,
                true, false,
                0,
                "",
                false,false,false,false,false,false,false,false,false,false,
                null, PeerConnection.ContinualGatheringPolicy.GATHER_ONCE);

        this.peerConnectionClient = new PeerConnectionClient(SUMApplication.app(), eglBase, param, this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        this.peerConnectionClient.createPeerConnectionFactory(options);
        AppRTCClient.SignalingParameters parameters = new AppRTCClient.SignalingParameters(
                iceServers,
                true,
                "123",
                "null",
                "null",
                null,
                null);
        this.peerConnectionClient.createPeerConnection(null, null, null, parameters);
    }

    /**
     * Rewrites only whole lines: any line containing "a=mid:audio" becomes "a=mid:0", and any
     * containing "a=group:BUNDLE audio" becomes "a=group:BUNDLE 0". Every other line is copied
     * unchanged, so the line count is kept and an empty array gives an empty list. Example:
     * "a=group:BUNDLE audio video" becomes just "a=group:BUNDLE 0".
     */
    public static List<String> correctCompatibility(String[] lines) {
        List<String> corrected = new ArrayList<>();

        for(int i = 0;i<lines.length;i++)
        {
            if(lines[i].contains("a=mid:audio"))
                corrected.add("a=mid:0");
            else if(lines[i].contains("a=group:BUNDLE audio"))
                corrected.add("a=group:BUNDLE 0");
            else
                corrected.add(lines[i]);
        }
        return corrected;
    }

    /**
     * Parses the escaped JSON, maps its type to a SessionDescription type, rebuilds the SDP and
     * applies it as the remote description. After that, isOfferAnswer is true, so later candidates
     * go straight to the peer connection. Any failure is only logged. If it happens before the
     * remote description is set, isOfferAnswer stays false and candidates keep being stored
     * instead.
     */
    public void receiveOfferAnswer(String offerAnswerJson, String peer) {
        Log.d(getClass().getSimpleName(),"offerAnswer: " + offerAnswerJson);

        try {
            state = P2PState.INITIALIZING;

            String sdp;
            SessionDescription.Type type = null;

            JSONObject offerAnswerObj = JSONUtiles.unescapeJSON(offerAnswerJson);

            sdp = offerAnswerObj.getString("sdp");

            switch (offerAnswerObj.getString("type")) {
                case "OFFER":
                case "offer":
                    type = SessionDescription.Type.OFFER;
                    break;
                case "answer":
                case "ANSWER":
                    type = SessionDescription.Type.ANSWER;
                    break;
                // An "offeranswer" type is treated as an answer. A type that matches no case
                // leaves type null.
                case "OFFERANSWER":
                case "offeranswer":
                    type = SessionDescription.Type.ANSWER;
                    break;
                case "PRANSWER":
                case "pranswer":
                    type = SessionDescription.Type.PRANSWER;
            }

            String datatochange = "";
            // Each line is re-joined with "\r\n", so the rebuilt SDP always ends with a line
            // break. The BUNDLE and mid checks test the original sdp text, not the rewritten one.
            String[] linesofsdp = sdp.split("\r\n");

            try {
                for(String tmp:correctCompatibility(linesofsdp))
                {
                    datatochange +=tmp+"\r\n";
                    // For remote offers that lack them, a BUNDLE group is added after the timing
                    // line and a mid after each setup line, matching the "0" id that
                    // correctCompatibility writes for audio.
                    if(type== SessionDescription.Type.OFFER && tmp.contains("t=0 0") && !sdp.contains("a=group:BUNDLE"))
                    {
                        datatochange += "a=group:BUNDLE 0"+"\r\n";

                    }
                    if(type== SessionDescription.Type.OFFER && tmp.contains("a=setup:") && !sdp.contains("a=mid:"))
                    {
                        datatochange += "a=mid:0"+"\r\n";
                    }

                }
            }
            catch (PatternSyntaxException ignored){

            }

            Log.d(TAG, "offer/answer: "+datatochange);
            SessionDescription sessionDescription = new SessionDescription(type, datatochange);
            peerConnectionClient.setRemoteDescription(sessionDescription);

            this.isOfferAnswer = true;
            Log.d(TAG, "offerAnswer success: ");
            if (!isInitiator) {
                Log.d(TAG, "For incoming call, creating answer");

                if (peerConnectionClient != null) {
                    peerConnectionClient.createAnswer();
                }
            }
        } catch (Throwable t) {
            Log.d(getClass().getSimpleName(),"offerAnswer exception:" + Utils.fullStackTrace(t));
        }
    }


    /**
     * The JSON is parsed into an IceCandidate before the branch, so malformed input is logged even
     * on the path that only stores the raw string. Before a remote description exists, the
     * candidate JSON is kept in callItem rather than added to the peer connection.
     */
    public void receiveCandidate(String candidateJson, String peer) {
        try {
            Log.d(TAG, "Candidate to set: " + candidateJson);
            JSONObject jCandidate = JSONUtiles.unescapeJSON(candidateJson);

            IceCandidate candidate = UtilsEngine.newIceCandidateSip(jCandidate, false);

            if (isOfferAnswer) {
                Log.d(TAG, "Candidate before addition: " + candidate);
                Log.d(TAG, "sdpMid: " + candidate.sdpMid);
                Log.d(TAG, "sdpMLineIndex: " + candidate.sdpMLineIndex);
                Log.d(TAG, "sdp: " + candidate.sdp);
                Log.d(TAG, "serverUrl: " + candidate.serverUrl);
                peerConnectionClient.addRemoteIceCandidate(candidate);
            } else {
                Log.d(TAG, "save candidate");
                callItem.addCandidate(candidateJson);
            }
        }catch (Exception e)
        {
            Log.d(TAG, "receiveCandidate: "+Utils.fullStackTrace(e));
        }
    }

    /**
     * The created offer is expected back through onLocalDescription. Nothing is sent from here.
     */
    public void link() {
        Log.d(getClass().getSimpleName(),"link");
        state = P2PState.INITIALIZING;
        isInitiator = true;
        peerConnectionClient.createOffer();
        callItem.setIncoming(false);
        Log.d(TAG, "createOffer(link) success: ");

    }


    /**
     * Goes through dispose(true), so the opponent gets a Bye and the listener gets
     * onDispose(false). Exceptions are logged, not rethrown.
     */
    public void close() {
        try {
            Log.d(TAG, "close: ");
            dispose(true);
        }
        catch (Exception e){
            Log.d(TAG, "Exception: "+e);
        }

    }

    public P2PState getState () {
        return state;
    }

    public void setListener (CallListener callListener) {
        this.listener = callListener;
    }


    /**
     * Nulling the reference makes a repeated call a no-op.
     */
    private synchronized void disposePeerConnection() {
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
    }

    private void disposeAudioSources() {
        if (audioSources != null) {
            audioSources.dispose();
            audioSources = null;
        }
    }

    private void disposeFactory(){
    }

    private void disposeCapturers() {
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
    }


    /**
     * The Bye and the DOWN state happen before the quit check, so every call with true sends a
     * Bye. The release steps, the listener callback, the debugger event and the unregistering run
     * only on the first call, because the early return exits the whole method. Release order: peer
     * connection, audio, capturer, factory, EGL, then listener.
     */
    public void dispose(boolean bremovecall) {
        Log.d(TAG, "1");
        if (bremovecall) {

            notifyCommunicationBreak(opponentNumber);
        }

        Log.d(TAG, "2");
        state = P2PState.DOWN;
        Log.d(TAG, "3");
        synchronized (quit[0]) {
            Log.d(TAG, "4");
            if (quit[0]) {Log.d(TAG, "5");return;}
            Log.d(TAG, "6");
            quit[0] = true;
            Log.d(TAG, "7");
            disposePeerConnection();
            Log.d(TAG, "8");
            disposeAudioSources();
            Log.d(TAG, "9");
            disposeCapturers();
            Log.d(TAG, "10");
            disposeFactory();
            eglBase.release();
            Log.d(TAG, "11");
            remoteDisconnect();
            Log.d(TAG, "12");
        }
        EventController.e(DebuggerConfiguration.newConfiguration());

        unregisterNetListener();

    }

    // Disposes without sending Bye and without notifying the listener.
    public void dispose() {

        // Leaves quit and eglBase untouched, so a later dispose(true) still runs its full release.
        // The null-guarded helpers make the repeated steps no-ops.
        isOfferAnswer = false;
        state = P2PState.DOWN;

        disposePeerConnection();
        disposeAudioSources();
        disposeFactory();
        disposeCapturers();

        unregisterNetListener();
    }



    /**
     * Tells the listener with false, whereas the network listener reports true.
     */
    public void remoteDisconnect() {
        if (listener != null) {
            listener.onDispose(false);
        }
    }

    /**
     * The response is only logged. The listener is told the conversation has started.
     */
    public void remoteAnswered(final String response) {
        Log.d(TAG, "sip RTC Engine: remote answered with response: " + response);
        if (listener != null)
            listener.onStartConversation();
    }

    public void handleSipResponse(String sipResponse) {
        SipResponse response = SipResponse.valueOf(sipResponse);
        handleSipResponse(response);
    }



    /**
     * A response with data is treated as the remote offer or answer: an offer takes precedence,
     * and the peer is the caller for an offer or the callee for an answer. The SDP is applied
     * before the candidates so that receiveCandidate can add them directly. A response without
     * data shows the error and closes the call, which sends a Bye.
     */
    public void handleSipResponse(final SipResponse response) {
        Log.d(TAG, "handleSipResponse=[" + response + "]");
        if (response.hasData()) {

            String offerAnswer = response.hasOffer() ? response.getOffer() : response.getAnswer();
            String peer = response.hasOffer() ? response.getCaller() : response.getCallee();
            client.setCurrentCallOpponent(peer);
            Log.d(TAG, "SipContainerRequest peer=[" + peer + "], offerAnswer=[" + offerAnswer + "]");

            receiveOfferAnswer(offerAnswer, peer);
            for (String candidate : response.getCandidates()) {
                Log.d(TAG, "rcv candidate: " + candidate);
                receiveCandidate(candidate, peer);
            }
        } else {
            errorResponse(response);
            close();
        }
    }


    /**
     * Nothing is sent here. The SDP, passed through UtilsEngine.confSDP, is kept until
     * onIceGatheringChange sees COMPLETE, which refuses to send while temporaryOutgoingOfferAnswer
     * is still null.
     */
    @Override
    public void onLocalDescription(SessionDescription sessionDescription) {
        Log.d(TAG, "Local DESCRIPTION: " + sessionDescription.description);

        Log.d(TAG, "onCreateSuccess "+listener);
        Log.d(TAG, "onCreateSuccess "+opponentNumber+" "+ sessionDescription.type);


        Log.d(TAG, "Null SDP, creating new and processing it");
        SessionDescription asip = new SessionDescription(sessionDescription.type,
                UtilsEngine.confSDP(sessionDescription.description));

        sipData.putOfferAnswer(asip);
        temporaryOutgoingOfferAnswer=asip;

        if (isLogEnabled) EventController.e(DebugArg.newBuilder()
                .type(DebugType.WBRTC)
                .additional("onCreateSuccess: " +sessionDescription)
                .build());
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        Log.d(TAG, ++candidateCount+" onIceCandidate " + candidate);
        //Important - send candidates to remote peer only if "ip4" is encountered
        String [] tmp =candidate.toString().split("\\s+");
        if(tmp.length>5)
        {
            Log.d(TAG, "address accepted: "+tmp[4]);
            if(Ipv4validator.validate_ipv4addr(tmp[4])) {

                Log.d(TAG, "ip4 validated, ok, adding to sip data");
                sipData.addCandidate(candidate);
                temporaryOutgoingCandidates.add(candidate);
                // The candidate type is the token after "typ". Types other than host, srflx or
                // relay are logged but not counted.
                for(int i=0;i<tmp.length;i++)
                {
                    if(tmp[i].equals("typ"))
                    {
                        //log candidate type
                        String ctype = tmp[i+1];
                        Log.d(TAG,"candidate type: "+ctype);
                        int icandidateType=-1; // 0-host,1-srflx,2-relay

                        switch(ctype)
                        {
                            case "host":icandidateType=0; break;
                            case "srflx": icandidateType=1;break;
                            case "relay": icandidateType=2;break;
                        }

                        switch (icandidateType)
                        {
                            case 0: Log.d(TAG,"host type increment"); iHoctCandidates++;
                                break;
                            case 1: Log.d(TAG,"srflx type increment"); iSrflxCandidates++;
                                break;
                            case 2: Log.d(TAG,"relay type increment"); iRelayCandidates++;
                                break;
                        }

                        if(iRelayCandidates>0&&iSrflxCandidates>0&&iHoctCandidates>0) // all candidate types seen, complete gathering by hand
                        {
                            // Sends the message at once. A later real COMPLETE then finds
                            // offerSent and returns. If no local SDP exists yet, the call returns
                            // without setting offerSent, so a later COMPLETE can still send.
                            onIceGatheringChange(PeerConnection.IceGatheringState.COMPLETE);
                        }
                    }
                }
            }
            else
                Log.d(TAG, "looks like it is ipV6 or any other shit, doing nothing ");
        }
    }


    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        Log.d(TAG, "onIceCandidatesRemoved ");
    }

    @Override
    public void onIceConnected() {
        Log.d(TAG, "onIceConnected ");
    }

    @Override
    public void onIceDisconnected() {
        Log.d(TAG, "onIceDisconnected ");
    }

    @Override
    public void onPeerConnectionClosed() {
        Log.d(TAG, "onPeerConnectionClosed ");
    }

    @Override
    public void onPeerConnectionError(String error) {
        Log.d(TAG, "onPeerConnectionError: " + error );
    }

    /**
     * Guards that the offer or answer goes out only once per engine.
     */
    boolean offerSent;
    int iHoctCandidates;
    int iSrflxCandidates;
    int iRelayCandidates;

    /**
     * Only COMPLETE gets past the switch, and only while nothing has been sent and a local SDP
     * exists. The message is a SIP Offer (callee set) for the initiator or an Answer (caller set)
     * otherwise. It carries the stored SDP, every IPv4 candidate collected so far and a random
     * non-negative id. After sending, the call is marked UP, the call item is started and the
     * listener is told the UI can start.
     */
    public void onIceGatheringChange(PeerConnection.IceGatheringState gatheringState){
        switch(gatheringState)
        {
            case NEW: return;
            case GATHERING: return;
            case COMPLETE:
                if(offerSent)
                {
                    Log.d(TAG,"We have nothing to do here");
                    return;
                }

                Log.d(TAG,"GatheringChange");
                if(temporaryOutgoingOfferAnswer==null)
                {
                    Log.d(TAG,"SDP is null, we have nothing to do here, exiting");
                    return;
                }
        }
        Log.d(TAG, "Opponent #: " + opponentNumber + ", initiator: " + isInitiator);


        SipQueryUpdated QFCurrentOfferSDP = new SipQueryUpdated();
        QFCurrentOfferSDP.action = "SIP";
        if (isInitiator) QFCurrentOfferSDP.subaction = "Offer";
        else QFCurrentOfferSDP.subaction = "Answer";

        QFCurrentOfferSDP.data = new SipDataUpdated();
        if (isInitiator) {
            QFCurrentOfferSDP.data.callee = opponentNumber;
            QFCurrentOfferSDP.data.caller = null;
            QFCurrentOfferSDP.data.offer = new SipOfferAnswerUpdated();
            QFCurrentOfferSDP.data.offer.type = "offer";
            QFCurrentOfferSDP.data.offer.sdp = temporaryOutgoingOfferAnswer.description;
        } else {
            QFCurrentOfferSDP.data.caller = opponentNumber;
            QFCurrentOfferSDP.data.callee = null;
            QFCurrentOfferSDP.data.answer = new SipOfferAnswerUpdated();
            QFCurrentOfferSDP.data.answer.type = "answer";
            QFCurrentOfferSDP.data.answer.sdp = temporaryOutgoingOfferAnswer.description;
        }

        List<SipCandidateUpdated> cndtlist = new ArrayList<>();
        cndtlist.clear();

        for (IceCandidate icc : temporaryOutgoingCandidates) {
            SipCandidateUpdated scu = new SipCandidateUpdated();
            scu.sdpMid = icc.sdpMid;
            scu.sdpMLineIndex = icc.sdpMLineIndex;
            scu.candidate = icc.sdp;

            cndtlist.add(scu);
        }


        QFCurrentOfferSDP.data.candidates = cndtlist;

        QFCurrentOfferSDP.id=String.valueOf(new Random().nextInt() & Integer.MAX_VALUE);

        ObjectMapper objectMapper = new ObjectMapper();
        // NON_NULL drops fields left null from the JSON: the caller of an offer, the callee of an
        // answer, and the unused offer or answer object.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        String out = null;
        try {
            out = objectMapper.writeValueAsString(QFCurrentOfferSDP);
            Log.d(TAG, "currentOfferSDP: "+out);
        } catch (IOException e) {
            e.printStackTrace();
        }

        client.send(out);

        this.state = P2PState.UP;
        callItem.startCall();
        callItem.setCallStatus(true);
        if (listener != null) {
            listener.onStartCallUIThread();
            listener.onUIReady(opponentNumber);
        }
        // Any pending timer is cancelled and dropped once the offer or answer has gone out.
        if(suicideTimer!=null) {
            suicideTimer.cancel();
            suicideTimer.purge();
            suicideTimer=null;
        }
        offerSent=true;
    }


    /**
     * The detail text is shown as a toast on the UI thread only when a listener exists. A
     * "CallOfferExists" comment also sends a Bye and writes a log of the account's client
     * connection states and server addresses.
     */
    public void  errorResponse(final SipResponse response) {
        if (listener != null)
            listener.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    String descr = response.getDetail();
                    if (descr != null) {
                        Log.d(TAG, "Detail: " + descr);
                        SToast.show(descr);
                    }
                }
            });


        String currentTime = new SimpleDateFormat("dd MM yyyy, HH:mm").format(Calendar.getInstance().getTime());
        String comment = response.getComment();
        if (comment!=null&&comment.contentEquals("CallOfferExists")) {
            // send Bye() immediately and write an error log
            notifyCommunicationBreak(opponentNumber);

            Utils.writeLog("CallOfferExists"+" \r\n "+"Bye sended to sip server"+" \r\n"+"Login: "+account.getLogin()+" time: "+currentTime+" \r\n"+
                    "Auth client isConnected: "+account.getConnections().getAuthClient().isConnected()+" isConnectedSUM: "+account.getConnections().getAuthClient().isConnectedSUM()+"\r\n"+
                    "Message client isConnected: "+account.getConnections().getMessagesClient().isConnected()+" isConnectedSUM: "+account.getConnections().getMessagesClient().isConnectedSUM()+"\r\n"+
                    "Sip client isConnected: "+account.getConnections().getSipClient().isConnected()+" isConnectedSUM: "+account.getConnections().getSipClient().isConnectedSUM()+"\r\n"+
                    "Contacts client isConnected: "+account.getConnections().getContactsClient().isConnected()+" isConnectedSUM: "+account.getConnections().getContactsClient().isConnectedSUM()+"\r\n"+
                    "Auth node: "+account.getConnections().getAuthClient().getServerAddress()+" Sip node: "+account.getConnections().getSipClient().getServerAddress()+"\r\n");
        }
    }


    public class SipNetStateListener{
        /**
         * Lets unregisterNetListener skip the bus call when the listener is not registered, so
         * both dispose variants can run it.
         */
        public  boolean isRegister=false;

        @Subscribe
        public void onEvent(NetworkStateReceiver.NetworkStateEvent event) {
            Log.d(TAG, "SipRTC engine network event:  " + event.isInternetAvailable+" " + event);

            if (state != P2PState.DOWN) {
                Log.d(TAG, "Closing");
                state = P2PState.DOWN;
                if (listener != null) {
                    listener.onDispose(true);
                }
                notifyCommunicationBreak(opponentNumber);
            }
        }
    }

    SipNetStateListener sipNetStateListener;
    private boolean isLogEnabled;
    Timer suicideTimer;
    private boolean isOfferAnswer;
    private SessionDescription temporaryOutgoingOfferAnswer;
    private CopyOnWriteArrayList<IceCandidate> temporaryOutgoingCandidates;


    private synchronized void unregisterNetListener(){
        if (sipNetStateListener.isRegister) EventController.getInstance().unregister(sipNetStateListener);
        sipNetStateListener.isRegister = false;
    }



    private synchronized void registerNetListener(){
        EventController.getInstance().register(sipNetStateListener);
        sipNetStateListener.isRegister = true;
    }


    private Account account;
    private SipClient client;
    private SipData sipData;
    PeerConnectionClient peerConnectionClient;
    private CallItem callItem;
}

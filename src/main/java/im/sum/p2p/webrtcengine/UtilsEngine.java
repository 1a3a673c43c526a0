/*
 * Converts WebRTC signaling data between org.webrtc objects and JSON, builds the TURN and STUN
 * server entries for a peer connection, and inspects offer/answer strings. Outgoing candidates and
 * descriptions pass through toJson, which escapes the object with JSONUtiles. The inspection
 * methods undo that with unescapeJSON before reading fields. Every method is static and keeps no
 * state.
 */
package im.sum.p2p.webrtcengine;

import im.sum.crypto.Crypto;
import im.sum.data_types.api.JSONUtiles;
import im.sum.store.Account;
import im.sum.utils.Log;
import im.sum.utils.stringNormalizer;

import im.sum.p2p.engine.ChannelType;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public abstract class UtilsEngine {
	
	public static final String TAG = "UtilsEngine";
	
	/**
	 * Appends two entries for the same node, TURN first and then STUN, both on port 3478 and both
	 * with the account's login and derived password.
	 */
	public static void addIceServer(Account acc, List iceServers, String currentNode) {
		iceServers.add(getIceServer(acc, "turn:" + currentNode + ":3478"));
		iceServers.add(getIceServer(acc, "stun:" + currentNode + ":3478"));
		
		Log.d("TURNTEST", "currentNode: " + currentNode + " " + iceServers.size());
	}
	
	/**
	 *  Returns the SDP unchanged.
	 */
	public static String confSDP(String sdp) {
		return sdp;
	}
	
	public static PeerConnection.IceServer getIceServer(Account account, String serv) {
		
		// TURN password is derived from the session id
		String pass = stringNormalizer.normalizeByLen(Crypto.sha256(account.getSessionID()), 64);
		Log.d(TAG, "=== getIceServer ====");
		Log.d("TURNTEST", "Serv: " + serv + ", currentNode: " + account.getCurrentNode());
		Log.d("TURNTEST", "login: " + account.getLogin());
		// The account login becomes the TURN username that goes with the password built above.
		return new PeerConnection.IceServer(serv, account.getLogin(), pass);
	}
	
	public static IceCandidate newIceCandidate(JSONObject obj) throws JSONException {
		return new WebRTCCandidate(obj.getString("sdpMid"), obj.getInt("sdpMLineIndex"), obj.getString("candidate"));
	}
	
	/**
	 * In oldschool mode the mid comes from "id"; otherwise the mid is fixed to "0" and only
	 * "label" and "candidate" are read. A missing key throws JSONException.
	 */
	public static IceCandidate newIceCandidateSip(JSONObject obj, boolean oldschool) throws JSONException {
		if (oldschool) {
			Log.d(TAG, "Oldschool mode");
			return new WebRTCCandidate(obj.getString("id"), obj.getInt("label"), obj.getString("candidate"));
		} else {
			Log.d(TAG, "new lib mode");
			return new WebRTCCandidate("0", obj.getInt("label"), obj.getString("candidate"));
		}
	}
	
	public static SessionDescription newSessionDescription(JSONObject obj) throws JSONException {
		return new SessionDescription(SessionDescription.Type.fromCanonicalForm(obj.getString("type")), obj.getString("sdp"));
	}
	
	public static JSONObject toJson(IceCandidate candidate) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("sdpMLineIndex", candidate.sdpMLineIndex);
		obj.put("sdpMid", candidate.sdpMid);
		obj.put("candidate", candidate.sdp);
		JSONUtiles.escapeJSON(obj);
		return obj;
	}
	
	public static JSONObject toJson(SessionDescription desc) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("type", desc.type.canonicalForm());
		obj.put("sdp", desc.description);
		JSONUtiles.escapeJSON(obj);
		return obj;
	}

	/** Channel of an offer/answer text: a video m-line makes it a video call. */
	public static ChannelType getChannelType(String offerAnswer) {
		return isOfferAnswerVideo(offerAnswer) ? ChannelType.VIDEO_CALL : ChannelType.AUDIO_CALL;
	}

	/**
	 * A runtime exception from unescapeJSON gives false instead of propagating. A missing "sdp"
	 * becomes an empty string under optString, which also gives false.
	 */
	public static boolean isOfferAnswerVideo(String offerAnswer) {
		try {
			return JSONUtiles.unescapeJSON(offerAnswer).optString("sdp").contains("m=video");
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Matches "offer" in any letter case; "answer", a missing type or a runtime failure while
	 * parsing all give false.
	 */
	public static boolean isOffer(String offerAnswer) {
		try {
			return "offer".equalsIgnoreCase(JSONUtiles.unescapeJSON(offerAnswer).optString("type"));
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The "callid" of a signal, in UUID form (throws if it is not one). */
	public static String newCallId(JSONObject obj) throws JSONException {
		// Parsing and reprinting yields the canonical lowercase form, so an id sent in uppercase
		// hex comes back lowercase. A value that is not a UUID throws IllegalArgumentException,
		// not JSONException.
		return UUID.fromString(obj.getString("callid")).toString();
	}

	/**
	 * Same fields as toJson(SessionDescription) but skips the escapeJSON pass, leaving the sdp
	 * text as is.
	 */
	public static JSONObject toJsonWithoutEscaping(SessionDescription desc) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("type", desc.type.canonicalForm());
		obj.put("sdp", desc.description);
		return obj;
	}
	
}

/*
 * Subclasses IceCandidate to give it value equality: candidates with the same mid, line index and
 * sdp text compare equal and hash alike. It also adds a helper that pulls the candidate type out
 * of a candidate line.
 */
package im.sum.p2p.webrtcengine;

import java.util.regex.Pattern;

import org.webrtc.IceCandidate;

public class WebRTCCandidate extends IceCandidate {
	
	public static final Pattern TYPE_PATTERN = Pattern.compile("(host|relay|srflx)");
	
	/** "host", "srflx" or "relay" from a candidate line, or null. */
	public static String extractType(String candidate) {
		// Takes the first of the three words found anywhere in the text, so "... typ host" gives
		// "host". Null input is matched as an empty string and returns null.
		java.util.regex.Matcher m = TYPE_PATTERN.matcher(candidate == null ? "" : candidate);
		return m.find() ? m.group(1) : null;
	}
	
	public WebRTCCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
		super(sdpMid, sdpMLineIndex, sdp);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		IceCandidate that = (IceCandidate) o;
		
		if (sdpMLineIndex != that.sdpMLineIndex) return false;
		if (sdpMid != null ? !sdpMid.equals(that.sdpMid) : that.sdpMid != null)
			return false;
		return sdp != null ? sdp.equals(that.sdp) : that.sdp == null;
	}
	
	@Override
	public int hashCode() {
		int result = sdpMid != null ? sdpMid.hashCode() : 0;
		result = 31 * result + sdpMLineIndex;
		result = 31 * result + (sdp != null ? sdp.hashCode() : 0);
		return result;
	}
}

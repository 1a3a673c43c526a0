/*
 * Parses a SIP server message once and answers questions about it. json is the whole message and
 * data is its "data" object, which the call getters read, while detail and comment come from the
 * top level. Both fields are fixed at construction.
 */
package im.sum.data_types.api.sip;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the SIP server sends about a call: with "data" an offer (incoming call) or answer
 * ({type, sdp}), the caller/callee and candidates ({label, candidate}); without data a refusal
 * with its "detail" and "comment".
 */
public class SipResponse {

    private final JSONObject json;
    private final JSONObject data;

    private SipResponse(JSONObject json) {
        this.json = json;
        // Null when "data" is missing or not an object; every data getter checks for that and
        // returns null or an empty list.
        this.data = json.optJSONObject("data");
    }

    public static SipResponse valueOf(String text) {
        try {
            return new SipResponse(new JSONObject(text));
        } catch (Exception e) {
            // Unparseable text gives an empty message: hasData is false and the getters return
            // null or an empty list.
            return new SipResponse(new JSONObject());
        }
    }

    public boolean hasData() {
        return data != null && (data.has("offer") || data.has("answer"));
    }

    public boolean hasOffer() {
        return data != null && data.has("offer");
    }

    public String getOffer() {
        // An offer held as an object comes back as its JSON text, e.g.
        // {"type":"offer","sdp":"..."}.
        return data == null ? null : String.valueOf(data.opt("offer"));
    }

    public String getAnswer() {
        return data == null ? null : String.valueOf(data.opt("answer"));
    }

    public String getCaller() {
        return data == null ? null : data.optString("caller", null);
    }

    public String getCallee() {
        return data == null ? null : data.optString("callee", null);
    }

    public Iterable<String> getCandidates() {
        List<String> list = new ArrayList<>();
        JSONArray candidates = data == null ? null : data.optJSONArray("candidates");
        for (int i = 0; candidates != null && i < candidates.length(); i++) {
            // Each candidate is turned into text, so object entries become JSON text; a message
            // with no data or no array gives an empty list.
            list.add(String.valueOf(candidates.opt(i)));
        }
        return list;
    }

    public String getDetail() {
        return json.optString("detail", null);
    }

    public String getComment() {
        return json.optString("comment", null);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}

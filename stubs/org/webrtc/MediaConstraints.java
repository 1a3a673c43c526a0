// Stand-in for the WebRTC library's org.webrtc.MediaConstraints: key/value constraints; the
// stand-in peer connection reads "OfferToReceiveAudio" when it writes an offer.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    /**
     * The library's pair compares by key and value; this one has no equals or hashCode.
     */
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** The value of a key, mandatory entries first; null when absent. */
    String find(String key) {
        for (List<KeyValuePair> list : java.util.Arrays.asList(mandatory, optional)) {
            for (KeyValuePair pair : list) {
                if (pair.getKey().equals(key)) return pair.getValue();
            }
        }
        return null;
    }
}

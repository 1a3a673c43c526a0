/*
 * Mutable list of strings whose toString joins them, e.g. [a, b] gives
 * IntermediateCandidateList{elements=a, b}.
 */
package im.sum.webrtc.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class IntermediateCandidateList {

    public List<String> elements = new ArrayList<>();

    @Override
    public String toString() {

        return "IntermediateCandidateList{" +
                "elements=" + TextUtils.join(", ", elements) +
                '}';
    }
}

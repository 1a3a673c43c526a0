/*
 * Keeps an ordered list of QueryDataElement items. addElement appends, and getQuerriesData returns
 * the live list itself, so callers' changes show up in the entry.
 */
package fm.android.conference.webrtc.storage;

import java.util.ArrayList;
import java.util.List;

public class QueryEntry {
    private List<QueryDataElement> querries = new ArrayList<>();

    public List<QueryDataElement> getQuerriesData() {
        return querries;
    }

    public QueryEntry() {
        querries.clear();
    }

    public void addElement(QueryDataElement element) {
        querries.add(element);
    }

}

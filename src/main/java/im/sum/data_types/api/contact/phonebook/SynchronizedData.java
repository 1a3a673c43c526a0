package im.sum.data_types.api.contact.phonebook;

import org.json.JSONObject;

/**
 * Maps login to contact JSON. Putting the same login again replaces the earlier entry, and a null
 * accountData removes that login.
 */
public class SynchronizedData {

    private JSONObject jData = new JSONObject();

    @Override
    public String toString() {
        return "SyncronizedData{" +
                "jData=" + jData.toString() +
                '}';
    }

    /**
     * Putting single account
     *
     * @param login: String -- login
     * @param accountData: JSONObject -- JSON data (key-value) of contact information
     */
    public void put(String login, JSONObject accountData) {
        // Failures such as a null login are swallowed and the entry is skipped.
        try {
            jData.put(login, accountData);
        } catch (Exception ignored) {

        }
    }

    public int getSize() {
        // jData is never null, so this is the number of logins.
        return (jData == null) ? 0 : jData.length();
    }

    public JSONObject getJSONObject() {
        return jData;
    }


}

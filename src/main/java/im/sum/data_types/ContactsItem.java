/*
 * One phone-book contact, filled from the device's contacts provider, from a row of the local
 * phonebook table, or as a login and session pair. loadMapFromDb reads e-mails first, then phone
 * rows, and normalises each number to "+" plus digits, which becomes the map key. fromLocalCursor
 * and getContentValues map the same fields to and from the table's columns, and getJSONObject
 * builds the object sent to the server.
 */
package im.sum.data_types;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import im.sum.configuration.IOUtils;
import im.sum.configuration.Resources;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A phone-book entry (a row of the local phonebook table), keyed by its phone number in
 * international form ("+" and digits), which is also the login of an account made by phone; or a
 * saved login with its session.
 */
public class ContactsItem {

    /**
     * FOUNDED is stored as 1 and PHONE as 2.
     */
    public enum ContactState {
        FOUNDED(1), PHONE(2);

        private final int value;

        ContactState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ContactState valueOf(int value) {
            // Any value other than 1, such as 0 or an unknown number, maps to PHONE.
            return value == FOUNDED.value ? FOUNDED : PHONE;
        }
    }

    private long id;
    private String phone;
    private String email;
    private String avatarId;
    private String name;
    private String country;
    private boolean changed;
    private String login;
    private String session;

    public ContactsItem() {
    }

    /**
     * Builds a login-and-session item; its phone-book fields stay null and its id stays 0.
     */
    public ContactsItem(String login, String session) {
        this.login = login;
        this.session = session;
    }

    /**
     * Phone numbers of the device's contacts with their names, photos and first e-mails, keyed by
     * number; the country is the one of the longest dialling code of codeMap the number starts with.
     */
    public static Map<String, ContactsItem> loadMapFromDb(ContentResolver resolver, HashMap<String, String> codeMap) {
        Map<Long, String> emails = new HashMap<>();
        Cursor cursor = resolver.query(Email.CONTENT_URI, new String[]{Email.CONTACT_ID, Email.ADDRESS}, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                // Only the first e-mail of each contact id is kept, in the order the provider
                // returns rows.
                if (!emails.containsKey(cursor.getLong(0))) emails.put(cursor.getLong(0), cursor.getString(1));
            }
        } finally {
            // Closing in finally releases the cursor even if reading throws. The loop condition
            // also covers query returning null.
            IOUtils.safelyClose(cursor);
        }
        Map<String, ContactsItem> items = new HashMap<>();
        cursor = resolver.query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID}, null, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                // Every non-digit is stripped, so "+1 (555) 010-2030" becomes "15550102030" and
                // then "+15550102030". A number with no digits is skipped.
                String digits = cursor.getString(2) == null ? "" : cursor.getString(2).replaceAll("\\D", "");
                if (digits.isEmpty()) continue;
                ContactsItem item = new ContactsItem();
                item.phone = "+" + digits;
                // A contact without a display name is titled by its number.
                item.name = cursor.getString(1) == null ? item.phone : cursor.getString(1);
                item.avatarId = cursor.isNull(3) ? null : cursor.getString(3);
                item.email = emails.get(cursor.getLong(0));
                // Tries prefixes of 3, then 2, then 1 digits and stops at the first hit, so the
                // longest code wins. For "15550102030" it looks up "155", then "15", then "1". A
                // number of one or two digits starts at its full length.
                for (int len = Math.min(3, digits.length()); len > 0 && item.country == null; len--) {
                    item.country = codeMap.get(digits.substring(0, len));
                }
                // Rows with the same normalised number collapse into one entry, and the later row
                // replaces the earlier one.
                items.put(item.phone, item);
            }
        } finally {
            IOUtils.safelyClose(cursor);
        }
        return items;
    }

    public static ContactsItem fromLocalCursor(Cursor cursor) {
        ContactsItem item = new ContactsItem();
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of these
        // columns.
        item.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        item.phone = cursor.getString(cursor.getColumnIndexOrThrow("phone"));
        item.email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
        item.avatarId = cursor.getString(cursor.getColumnIndexOrThrow("avatar_id"));
        item.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        item.country = cursor.getString(cursor.getColumnIndexOrThrow("phone_locale"));
        return item;
    }

    /**
     * A row of the phonebook table as the contacts list shows it.
     */
    public static ContactsItem fromPhone(Cursor cursor) {
        return fromLocalCursor(cursor);
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // _id is always written, so an item that never had setId called carries 0.
        values.put("_id", id);
        values.put("phone", phone);
        values.put("email", email);
        values.put("avatar_id", avatarId);
        values.put("name", name);
        values.put("phone_locale", country);
        // Lowercased with the default locale; a null name stays null.
        values.put("name_low", name == null ? null : name.toLowerCase());
        return values;
    }

    /**
     * What the server gets of this contact.
     */
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("phone", phone);
            // A missing e-mail is left out. A null name or phone is dropped too, because put with
            // a null value removes the key.
            if (email != null) json.put("email", email);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public String getUserName() {
        return phone;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return name;
    }

    public String getDesc() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getCountry() {
        return country;
    }

    public String getLocalPhotoId() {
        return avatarId;
    }

    /**
     * The placeholder; the photo itself is loaded into the avatar cache.
     */
    public Drawable getAvatar() {
        return Resources.Avatar.SMALL_WHITE;
    }

    public boolean isDefaultAvatar() {
        // Always true, whatever avatarId holds.
        return true;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public String getLogin() {
        return login;
    }

    public String getSession() {
        return session;
    }
}

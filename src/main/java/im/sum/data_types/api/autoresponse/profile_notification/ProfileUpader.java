/*
 * Common interface of the notification handlers; each one reads its notification and updates the
 * account.
 */
package im.sum.data_types.api.autoresponse.profile_notification;

import im.sum.store.Account;

import org.json.JSONObject;

/**
 * Applies a notification the contacts server pushed (by its "action") to the account.
 */
public interface ProfileUpader {
    void process(Account account, JSONObject notification);
}

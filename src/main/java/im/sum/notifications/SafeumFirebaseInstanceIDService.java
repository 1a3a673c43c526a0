/*
 * Publishes this device's push token. A refreshed Firebase token gets a "*" prefix, is stored on
 * the application and by FirebaseClientManager, and is sent to the server for the current account.
 * The server's reply replaces the account's device list in the background callback, and the
 * success callback then flags only this device as the push target.
 */
package im.sum.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import im.sum.apihandler.AbstractInvoker;
import im.sum.data_types.api.devices.DeviceData;
import im.sum.data_types.api.devices.SetPushUIdRequest;
import im.sum.data_types.api.devices.SetPushUidResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class SafeumFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = SafeumFirebaseInstanceIDService.class.getName();

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = "*" + FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        SUMApplication.app().setPushID(refreshedToken);
        FirebaseClientManager.savePushId(refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Also sent after each login (ContactsClient), so the server lists this device with the
     * logged-in account.
     */
    public static void sendRegistrationToServer(String refreshedToken) {
        SetPushUIdRequest request = new SetPushUIdRequest();
        request.setFcmPushUid(refreshedToken);
        request.setCallBack(new AbstractInvoker<SetPushUidResponse>() {
            @Override
            public void onBackground(SetPushUidResponse response) {
                Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
                // The list is replaced only on a successful response, and only if an account is
                // still logged in when the reply arrives.
                if (account != null && response.isSuccess()) {
                    account.setDeviceList(response.getDeviceList());
                }
            }

            @Override
            public void onSuccess(SetPushUidResponse response) {
                super.onSuccess(response);

                Account account =  SUMApplication.app().getAccountManager().getCurrentAccount();
                if(account != null){
                    for(DeviceData d : account.getDeviceList()){
                        // Entries whose UID matches this device's ID get push set to true; every
                        // other entry is set to false.
                        if (d.getDeviceUID().contentEquals(SUMApplication.app().getDeviceID())) {
                            d.setPush(true);
                        } else {
                            d.setPush(false);
                        }
                    }
                }
            }
        });
        Account currentAccount = SUMApplication.app().getAccountManager().getCurrentAccount();
        // The callback is already attached, but with no logged-in account the request is dropped
        // unsent and nothing here retries it.
        if (currentAccount == null) {
            return;
        }
        request.execute(currentAccount.getConnections().getAuthClient());
    }
}

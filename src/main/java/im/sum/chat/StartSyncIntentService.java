/*
 * Sends the device's phone book to the contacts server in a chain of SyncPBRequests, one list
 * element at a time, and then asks for the contact list. onHandleIntent gets the list from
 * SyncUtils and starts the chain with a ListIterator. Each response callback either sends the next
 * element by calling sendSyncRequest again or, after the last one, sends a ContactListRequest.
 * Because of this, onHandleIntent returns as soon as the first request is executed, and every
 * later request is sent from a callback. The static isRunning flag is set in onStartCommand and
 * cleared in onDestroy.
 */
package im.sum.chat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import im.sum.apihandler.AbstractInvoker;
import im.sum.connections.BaseClient;
import im.sum.data_types.api.contact.contactlist.ContactListRequest;
import im.sum.data_types.api.contact.phonebook.SyncPBRequest;
import im.sum.data_types.api.contact.phonebook.SyncPBResponse;
import im.sum.data_types.api.contact.phonebook.SynchronizedData;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.event.EventController;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.synchronization.SyncUtils;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.contacts.ContactListRequestExtended;

import java.util.List;
import java.util.ListIterator;

public class StartSyncIntentService extends IntentService {

    public StartSyncIntentService() {
        super(TAG);
    }

    private static final String TAG = StartSyncIntentService.class.getSimpleName();

    /**
     * Waiting time given to every sync request, both when it is first sent and when it is resent
     * after a timeout.
     */
    private int SYNC_WAITING_TIME = 60_000;

    /**
     * Public and static so other code can tell whether the service has been started and not yet
     * destroyed.
     */
    public static boolean isRunning = false;

    /**
     * Builds an explicit intent that targets this service class, for use with startService.
     */
    public static Intent getIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, StartSyncIntentService.class);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunning) {
            isRunning = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRunning) {
            isRunning = false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        List<SynchronizedData> list = SyncUtils.getPhoneBookList();
        // An empty phone book sends nothing at all, so the contact-list request that ends the
        // chain is not sent either.
        if (list.size() != 0) {
            ListIterator<SynchronizedData> iterator = list.listIterator();
            sendSyncRequest(iterator);
        }

    }

    /**
     * Takes the next element from the shared iterator and sends it; if the iterator is already
     * exhausted, nothing is sent. The client is looked up from the current account on every call,
     * and the timeout resend reuses that same client.
     */
    private void sendSyncRequest(final ListIterator<SynchronizedData> iterator) {

        final BaseClient contactsClient = SUMApplication.app().getCurrentAccount().getConnections().getContactsClient();

        if (iterator.hasNext()) {

            final SyncPBRequest syncRequest = new SyncPBRequest();
            syncRequest.setData(iterator.next());

            syncRequest.setCallBack(new AbstractInvoker<SyncPBResponse>() {
                @Override
                public void onBackground(SyncPBResponse response) {
                    Log.d(TAG, response.toString());

                    // A failed status is only reported as a SYNC debug event; the chain still goes
                    // on to the next element.
                    if (!response.isSuccess()) {
                        EventController.e(new DebugArg.Builder()
                                .type(DebugType.SYNC)
                                .additional("response:" + response.toString() + " request:" + syncRequest.toString())
                                .build()
                        );
                    }

                    // After the last element has been answered, the contact list is requested for
                    // the account manager's current account.
                    if (!iterator.hasNext()) {
                        Log.d(TAG, "Contact list sent");
                        sendContactListRequest(SUMApplication.app().getAccountManager().getCurrentAccount());

                    } else {
                        sendSyncRequest(iterator);
                    }


                }


                // A server error only shows a toast and does not call sendSyncRequest, so the
                // remaining elements and the contact-list request are not sent.
                @Override
                public void onError(SyncPBResponse response) {
                    SToast.showFast(SUMApplication.app().getString(R.string.sync_server_down));
                }

                @Override
                public void onResponseTimeOut(AbstractJMessage request) {
                    Log.d(TAG, "onResponseTimeOut sync");
                    request.setWaitingTime(SYNC_WAITING_TIME);
                    request.execute(contactsClient);
                }
            });
            Log.d("SynchronizeActivity", syncRequest.toString());
            syncRequest.setWaitingTime(SYNC_WAITING_TIME);
            syncRequest.execute(contactsClient);
        }
    }

    /**
     * The response is handled by ContactListRequestExtended, bound to the given account.
     */
    private void sendContactListRequest(Account account) {
        ContactListRequest contactRequest = new ContactListRequest();
        contactRequest.setCallBack(new ContactListRequestExtended(account));
        contactRequest.execute(account.getConnections().getContactsClient());
    }
}

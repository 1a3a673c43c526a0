/*
 * Keeps the contacts WebSocket connection of one account: it builds the secure URI from the
 * account's current node, and after each socket connect it runs an ALT login chain whose outcome
 * comes back to the inner listener. A first successful login asks for the contact list and the
 * group chat list, and registers the push id. The group list reply then triggers a group dialogs
 * request, sent over the account's messages connection. Server pushes that carry an action field
 * go to the profile updaters in UPDATER. Login failures either count attempts or reconnect to the
 * account's current node.
 */
package im.sum.connections;

import android.os.Handler;
import android.os.Looper;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.Utils;
import im.sum.connections.control.ALTLoginChain;
import im.sum.controllers.ConnectionController;
import im.sum.controllers.GroupMessagesHandler;
import im.sum.controllers.messages.handlers.DoubleDeviceAltHandler;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.autoresponse.group_notification.GroupChatsNewNotificationHandler;
import im.sum.data_types.api.autoresponse.profile_notification.ProfileNewNotificationHandler;
import im.sum.data_types.api.autoresponse.profile_notification.ProfileUpader;
import im.sum.data_types.api.contact.contactlist.ContactListRequest;
import im.sum.data_types.api.groups.request.GetGroupChatsRequest;
import im.sum.data_types.api.groups.responce.GetGroupChatsResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.GroupDialogsRequest;
import im.sum.data_types.api.messagesV2.GroupDialogsResponse;
import im.sum.debuger.DebugArg;
import im.sum.event.EventController;
import im.sum.event.NotifyArgument;
import im.sum.notifications.SafeumFirebaseInstanceIDService;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.contacts.ContactListRequestExtended;

import java.util.Map;

public class ContactsClient extends BaseClient {

	/**
	 * Maps the action field of unsolicited server messages to the updater that applies it; it is
	 * static and built once with ImmutableMap, so it is shared by all instances and cannot change
	 * at runtime.
	 */
	private static final Map<String, ProfileUpader> UPDATER = new ImmutableMap.Builder<String, ProfileUpader>()
		.put("ProfileNewNotification", new ProfileNewNotificationHandler())
		.put("GroupChatsNewNotification", new GroupChatsNewNotificationHandler())
		.build();

	private static final String TAG = ContactsClient.class.getSimpleName();
	/**
	 * Joined to the node address by setServerAddress to form the connection URI.
	 */
	private String serverPort = "8080/Cls";
	/**
	 * Counts ALT login failures on the same node since the last socket connect; onConnect resets
	 * it to zero and onFail stops raising it at 10.
	 */
	private int altLoginAttempts = 0;

	/**
	 * These request objects are built once per client and reused, so every execution shares the
	 * callback and settings put on them.
	 */
	private final ContactListRequest contactRequest;
	private final GetGroupChatsRequest getGroupsRequest;
	private final GroupDialogsRequest groupDialogsRequest;
	private GroupMessagesHandler groupMessagesHandler;

	/**
	 * Sent with every contact list request by sendContactListRequest and returned by getToken;
	 * nothing in this class changes it.
	 */
	private String token = "12345678901234567890123456789012";

	public ContactsClient(Account account) {

		this.account = account;
		// The listener receives both socket events and server text; the 7000 ms socket timeout
		// matches the waiting time given to the group request below.
		webSocketConnection = new WebSocketClient("ContactsClient", new ContactsClientALtLoginListener(), extraHeaders, this);
		webSocketConnection.setSoTimeout(7000);

		groupMessagesHandler = new GroupMessagesHandler(account, SUMApplication.app());

		groupDialogsRequest = new GroupDialogsRequest();
		contactRequest = new ContactListRequest();
		contactRequest.setCallBack(new ContactListRequestExtended(account));
		getGroupsRequest = new GetGroupChatsRequest();
		getGroupsRequest.setCallBack(new GetGroupInvoker());
		getGroupsRequest.setWaitingTime(7000);
	}

	/**
	 * Sets a fresh callback on each call, then sends the request through the messages client
	 * rather than this one, so the reply arrives on that connection.
	 */
	private void getGroupDialogs() {
		groupDialogsRequest.setCallBack(new GroupDialogsInvoker());
		groupDialogsRequest.execute(account.getConnections().getMessagesClient());
	}

	/**
	 * Handles the reply to the group chat list request and chains the dialogs request after it.
	 */
	private class GetGroupInvoker extends AbstractInvoker {

		@Override
		public void onSuccess(AbstractJMessage response) {
			super.onSuccess(response);

			Log.d("GetGroupInvoker", response.toString());

			// Clearing before putAll replaces the buffer, so groups missing from the reply are
			// dropped rather than kept from an earlier load.
			account.getGroupsBuffer().clear();
			account.getGroupsBuffer().putAll(((GetGroupChatsResponse) response).getGroupData(account));
			NotifyArgument.newBuilder().event("im.sum.chat.MainActivity.UpdateMessages").build().notifying();

			// Dialogs are requested only after a group list has been stored, one dialogs request
			// per successful list.
			getGroupDialogs();
		}

		// Retry the group list request on the contacts connection
		@Override
		public void onResponseTimeOut(AbstractJMessage request) {
			// Each timeout resets the wait to 7000 ms and sends the same request again; this code
			// puts no cap on how often that repeats.
			request.setWaitingTime(7000);
			request.execute(account.getConnections().getContactsClient());

		}
	}

	private class GroupDialogsInvoker extends AbstractInvoker {

		@Override
		public void onSuccess(AbstractJMessage response) {
			// Casts and hands off to the typed overload; a reply of another type would throw
			// ClassCastException here.
			onSuccess((GroupDialogsResponse) response);
		}

		public void onSuccess(GroupDialogsResponse response) {
			groupMessagesHandler.notify(response, account);
			NotifyArgument.newBuilder().event("im.sum.chat.MainActivity.UpdateMessages").build().notifying();
		}
	}

	private void sendContactListRequest(Account account) {
		// The token is stamped before each send because the same request object is reused across
		// logins.
		contactRequest.setToken(token);
		contactRequest.execute(account.getConnections().getContactsClient());
	}

	@Override
	public void connect() {
		Log.d(TAG, "connect() line 90");
		// checkNotNull throws NullPointerException when the account has no current node, so no
		// connection is attempted without one.
		this.setServerAddress(Preconditions.checkNotNull(account.getCurrentNode()));
		super.connect();
	}

	public String getToken() {
		return this.token;
	}


	@Override
	public void setServerAddress(String address) {
		Log.d(TAG, "Server address: " + address + ", port: " + serverPort);
		this.serverAddress = address;
		// The URI is rebuilt on every call, so a new address takes effect on the next connect.
		uri = Utils.toWssURI(address, serverPort);
	}

	/**
	 * Receives socket events and server messages, and is also the listener the ALT login chain
	 * reports its result to.
	 */
	class ContactsClientALtLoginListener extends AbstractListener implements ALTLoginChain.ALtLoginListener {

		@Override
		protected void handleResponse(String response) {
			Log.w(TAG, response);
			Log.d("ContactTest", response);
			try {
				// Replies to pending requests are consumed by RequestsExecutor; only messages it
				// does not claim reach the action dispatch.
				if (RequestsExecutor.getInstance().handleResponse(response)) {
					return;
				}

				Optional<String> action = JSONUtiles.extractFieldIfExist(response, "action");
				if (action.isPresent()) {
					// An action missing from UPDATER makes get return null, and the resulting
					// exception falls into the catch below, which reports it together with the raw
					// response.
					UPDATER.get(action.get()).process(account, JSONUtiles.asJson(response));
				}
			} catch (Exception e) {
				EventController.e(DebugArg.newBuilder().line(101).sources(this).exception(e).response(response).additional("unexpected action:").build());
			}
		}

		@Override
		public void onConnect() {
			super.onConnect();
			Log.d(TAG, "Client connect = " + this.hashCode());
			// A fresh socket starts a fresh count of login failures.
			altLoginAttempts = 0;
			// An empty account has nothing to log in with, so the socket stays open without a
			// login.
			if (!account.isEmpty()) {

				Log.d(TAG, "=====================================================");
				Log.d(TAG, "connecting with " + account.getServerPublicKey().get() + " node:" + serverAddress);
				Log.d("KeyFinder", "ContactsClient onConnect " + account.getCurrentNode() + " " + account.getServerPublicKey().get());
				Log.d(TAG, "AUTH CONNECTED TO :" + account.getConnections().getAuthClient().serverAddress);
				Log.d(TAG, "======================================================");
				Log.d(TAG, "Node in list:" + account.getSessionKeyMap().size());
				for (Object s : account.getSessionKeyMap().keySet()) {
					Log.d(TAG, "Node:" + s);
				}
				Log.d(TAG, "==================================================");

				// Uses the session key already held for the node; the chain then calls onSuccess
				// or onFail on this listener.
				ALTLoginChain.newALTLoginChain()
						.account(account)
						.client(ContactsClient.this)
						.nodeUrl(account.getCurrentNode())
						.clientName("ContactsClient")
						.mode(ALTLoginChain.Mode.EXIST_SESSION_KEY)
						.listener(this)
						.build()
						.execute();
			}
		}

		@Override
		public void onDisconnect(WebSocketClient.CloseCode code, Exception error) {
			Log.d(TAG, "onDisconnect: " + error);
			super.onDisconnect(code, error);

			Log.d("KeyFinder", "ContactsClient onDisconnect " + account.getCurrentNode() + " " + account.getServerPublicKey());

			// Reports under the letter C; the messages client uses M.
			ConnectionController.getInstance().onClientDisconnected("C");
		}

		@Override
		public void onFail(ALTLoginChain.Reason reason) {
			Log.d(BaseClient.TAG, getClass().getSimpleName() + " onFail: " + reason);
			BaseClient authClient = account.getConnections().getAuthClient();
			Log.d(TAG, "onFail: " + reason + " AUTH:" + authClient.isConnected() + " " + authClient.serverAddress + " ContactsClient:" + serverAddress);
			Log.d(TAG, "Node:" + SUMApplication.app().getNode() + " " + account.getServerPublicKey());

			// Only login or key errors lead to a retry decision; any other reason is just logged.
			if (reason == ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR) {
				Log.d(TAG, "reason == ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR");
				// Same node: count the failed attempts; another node: reconnect to the current one
				if (serverAddress != null && serverAddress.contentEquals(account.getCurrentNode())) {
					// Example: failures 1 through 10 raise the counter from 0 to 10; from the 11th
					// on, each failure posts a toast on the main thread instead, until onConnect
					// resets the count, and none of them reconnects.
					if (altLoginAttempts < 10) {
						altLoginAttempts++;
						Log.d(TAG, "altLoginAttempts: " + altLoginAttempts);
					} else {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								SToast.showFast("ContactsClient ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR altLoginAttempts > 10");
							}
						});
					}
				} else {
					Log.d(TAG, "else onFail serverAddress" + serverAddress + " reason: " + reason);
					// The socket points at a node other than the account's current one, so it is
					// moved there.
					reconnectToAddress(account.getCurrentNode());
				}
			} else {
				Log.d(TAG, "else onFail reason: " + reason);
			}
		}

		@Override
		public void onSuccess(ALTLoginResponse altResp) {
			Log.d(BaseClient.TAG, getClass().getSimpleName() + " auth onSuccess");
			// Marks the connection usable before any request below is sent.
			isConnectedSUM = true;
			ConnectionController.getInstance().onClientConnected("C");
			Log.d(TAG, "Alt Login Succeed");
			account.setConnectionToContactsServerValid(true);
			// While isFirst is set, a login loads contacts and groups and clears the flag; after
			// that, logins only flush the queued messages.
			if (isFirst) {

				Log.d(TAG, "Line 165");
				isFirst = false;

				Log.d(TAG, "Line 167");
				sendContactListRequest(account);

				Log.d(TAG, "Line 169");
				getGroupsRequest.execute(ContactsClient.this);
				// The saved push id for the account now logged in, whose devices the reply lists.
				SafeumFirebaseInstanceIDService.sendRegistrationToServer(SUMApplication.app().getPushID());
			} else {
				sendMessageQueue();
			}

			Log.d("DevTest1", "Cont AltProcess: " + altResp.isSyncDouble());
			// When the server reports a second synced device, the account is handed to
			// DoubleDeviceAltHandler.
			if (altResp.isSyncDouble()) {
				Log.d("DevTest1", "Cont AltProcess: 150");
				DoubleDeviceAltHandler.getInstance().add(account);
			}
		}
	}
}

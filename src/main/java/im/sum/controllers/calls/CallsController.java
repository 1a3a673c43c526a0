/*
 * Keeps one account's call-history list, an unread counter of missed calls plus unheard voice
 * mails, and flags for whether an audio or video call is active. updateHistory sends a history
 * request. When it succeeds, the state becomes DOWNLOADED and the list is cleared, and the
 * background callback fetches voice mails; each voice mail is parsed into a CallItem and added
 * through addItemCall. The list is grown and sorted, and the screen refreshed, by tasks posted to
 * the main thread. checkReloadState picks the loading, empty or filled screen from the state. The
 * UI listener is static, so all instances share it, and redraws happen only when this controller's
 * account is the current one.
 */
package im.sum.controllers.calls;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.Utils;
import im.sum.data_types.VoiceMessage;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.data_types.api.calls.CallsHistoryRequest;
import im.sum.data_types.api.calls.CallsHistoryResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.voiceMail.VoiceMailGetRequest;
import im.sum.p2p.CallItem;
import im.sum.p2p.CallType;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("CanBeFinal")
public class CallsController {

    private static final String TAG = "CallsController";

    //состояние загрузки истории звонков
    private CallHistoryState callState = CallHistoryState.NOT_DOWNLOADED;
    //индикатор загрузки показывается только при первом запросе истории
    private boolean isFirstTime = true;

    /**
     * Static, so a single listener is shared by every CallsController: attaching from one account
     * replaces another's, and detaching clears it for all of them.
     */
    private static UICallHistoryListener uiComponent;
    /**
     * A raw list holding CallItem objects, kept sorted by CallItem's natural order. addItemCall
     * changes it only on the main thread.
     */
    private List calls;//call list
    private CallsInformer callsInformer;
    /**
     * Bound to the main looper, so every posted task, including list changes and UI calls, runs on
     * the UI thread in posting order.
     */
    private Handler h = new Handler(Looper.getMainLooper());
    private Account account;
    private boolean isInAudioCall;
    private boolean isInVideoCall;

    public CallsController(Account account) {
        this.account = account;
        callsInformer = new CallsInformer();
        calls = new ArrayList();
        isInAudioCall = false;
        isInVideoCall = false;
    }

    private String caller;
    private String callee;

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public boolean isInAudioCall() {
        return isInAudioCall;
    }

    public void setInAudioCall(boolean inAudioCall) {
        isInAudioCall = inAudioCall;
    }

    public boolean isInVideoCall() {
        return isInVideoCall;
    }

    public void setInVideoCall(boolean inVideoCall) {
        isInVideoCall = inVideoCall;
    }

    /**
     * True while either kind of call is flagged; the two flags are set independently by callers.
     */
    public boolean isInCall() {
        return isInAudioCall || isInVideoCall;
    }

    /** A call refused while busy with another: listed as missed, and counted. */
    public void addMissedCallItem(MessageData message) {
        // callId stays null if the body is not valid JSON or has no "callid". addItemCall never
        // treats a null-id item as a duplicate, so such items are always added.
        String callId = null;
        try {
            callId = JSONUtiles.unescapeJSON(message.getMessage()).optString("callid", null);
        } catch (RuntimeException ignored) {
        }
        // The sender's video flag chooses both the call type and the channel type: VIDEO with
        // VIDEO_CALL, or AUDIO with AUDIO_CALL.
        CallItem item = CallItem.generateCallItem(true, message.getSender(), account,
                message.isVideoCall() ? CallType.VIDEO : CallType.AUDIO, false, callId,
                message.isVideoCall() ? ChannelType.VIDEO_CALL : ChannelType.AUDIO_CALL);
        // The count is raised before the item is queued, so it still goes up if addItemCall later
        // drops the item as a duplicate.
        incrementCallsCount();
        addItemCall(item);
    }

    /** Shows the list again after an item changed. */
    public void notifyAdapter() {
        // Posted so the redraw runs on the main thread. It is skipped when no screen is attached
        // or another account is current.
        h.post(() -> {
            if (uiComponent != null && account == SUMApplication.app().getCurrentAccount()) {
                reloadContent();
            }
        });
    }

    private CallHistoryState getCallState() {
        return callState;
    }

    /**
     * Requests this account's voice mails. On success, it turns each entry into a call-history
     * item and replaces the mail part of the unread counter.
     */
    private void getVoiceMailMessages() { //get voice mails
        Log.d(TAG, "getVoiceMail entry point");
        AbstractJMessage message = new VoiceMailGetRequest(account.getLogin());
        message.setCallBack(new AbstractInvoker() {
            @Override
            public void onSuccess(AbstractJMessage message) {
                Log.d(TAG, "getVoiceMail success");
                int countNotHeard = 0;
                Log.d(TAG, "response: " + message.getParameter("data"));

                String respBody = message.getParameter("data");
                try {
                    Log.d("CallsTaf", "Request Success");
                    // The "data" parameter is a JSON object keyed by voice-mail id. Each key goes
                    // through Integer.parseInt below, and a non-numeric key throws
                    // NumberFormatException, which the JSONException handler does not catch.
                    JSONObject jsonObject = new JSONObject(respBody);
                    // An empty object skips the loop, so the mail count is set to 0 and the
                    // broadcast is still sent.
                    if (jsonObject.length() > 0) {
                        JSONArray jsonResponseNames = jsonObject.names();
                        Log.d("VoiceMail", "names: " + jsonResponseNames.toString());
                        List<String> jsonIDList = new ArrayList<String>(jsonResponseNames.length());
                        for (int i = 0; i < jsonResponseNames.length(); i++)
                            jsonIDList.add(jsonResponseNames.getString(i));
                        for (String ID_inp : jsonIDList) {
                            Log.d("VoiceMail", "ID_inp: " + ID_inp);
                            JSONObject currentObj = jsonObject.getJSONObject(ID_inp);
                            Log.d("VoiceMail", "currentObj: " + currentObj.toString());
                            VoiceMessage voiceMessage = new VoiceMessage();

                            voiceMessage.setId(Integer.parseInt(ID_inp));
                            Log.d("VoiceMail", "ID: " + voiceMessage.getId());

                            // The sender number is stored with a leading "+" added to the raw
                            // value.
                            voiceMessage.setFrom("+" + currentObj.getString("from"));
                            Log.d("VoiceMail", "from: " + voiceMessage.getFrom());

                            voiceMessage.setTo(currentObj.getString("to"));
                            Log.d("VoiceMail", "to: " + voiceMessage.getTo());

                            voiceMessage.setSize(currentObj.getInt("size"));
                            Log.d("VoiceMail", "size: " + voiceMessage.getSize());

                            voiceMessage.setHeard(currentObj.getInt("heard"));
                            Log.d("VoiceMail", "heard: " + voiceMessage.getHeard());

                            voiceMessage.setDuration(currentObj.getInt("duration"));
                            Log.d("VoiceMail", "duration: " + voiceMessage.getDuration());

                            voiceMessage.setCallDate(currentObj.getInt("calldate"));
                            Log.d("VoiceMail", "calldate: " + Utils.convertDate(voiceMessage.getCallDate()));

                            //считаем непрослушанные сообщения
                            if (voiceMessage.getHeard() != 1) {
                                // Any heard value other than 1, for example 0 or 2, counts as
                                // unheard.
                                Log.d("CallsTaf", "item founded");
                                countNotHeard++;
                            }

                            voiceMessage.setDateConverted(Utils.convertDate(voiceMessage.getCallDate()));
                            // Goes through the account's controller, so the item gets the same
                            // call-id duplicate check as missed calls.
                            CallItem callItem = voiceMessage.getCallItem();
                            account.getCallsController().addItemCall(callItem);

                        }

                    }
                    // Replaces the mail count rather than adding to it. For example, a response
                    // with three entries, two of them unheard, sets it to 2, whatever it held
                    // before.
                    setMailCount(countNotHeard);

                    // Tells listeners of this action to refresh calls. A JSONException partway
                    // through skips both the count and the broadcast, but items queued before the
                    // failure are still added.
                    SUMApplication.app().sendBroadcast(new Intent("im.sum.chat.MainActivity.UpdateCalls"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        message.execute(account.getConnections().getMessagesClient());
    }

    private void setCallState(CallHistoryState state) {
        callState = state;
    }

    /**
     * Posted to the main thread. A stored item with the same non-null call id makes the new item a
     * no-op. Otherwise the item is appended and the list re-sorted, which needs CallItem to be
     * Comparable, and the screen is redrawn if attached and this account is current.
     */
    public void addItemCall(final CallItem item) {
        h.post(() -> {
            for (CallItem tempItem : (List<CallItem>) calls) {
                if (tempItem.getCallId() != null && tempItem.getCallId().equals(item.getCallId())){
                    Log.d(TAG, "Stored Item:" + tempItem.getCallId());
                    Log.d(TAG, "NEW  Item:" + item.getCallId());
                    return;
                }
            }
            calls.add(item);
            Collections.sort(calls);
            if (uiComponent != null)
                if (account == SUMApplication.app().getCurrentAccount()) {
                    reloadContent();
                }
        });
    }

    public void attachUi(UICallHistoryListener uicomponent) {
        uiComponent = uicomponent;
    }

    /**
     * DOWNLOADING and NOT_DOWNLOADED both show the loading page; DOWNLOADED shows the empty page
     * or the list. swapList receives the live list object itself. Callers are expected to be on
     * the main thread, since this touches the UI directly.
     */
    public void checkReloadState() {
        if (uiComponent != null)
            switch (callState) {
                case DOWNLOADING:
                case NOT_DOWNLOADED:
                    uiComponent.showPageLoading();
                    break;
                case DOWNLOADED:
                    if (getCallItems().isEmpty()) {
                        uiComponent.showEmptyList();
                    } else {
                        uiComponent.showListWithItems();
                        uiComponent.swapList(getCallItems());
                    }
                    break;
            }
    }

    public void clear() {
        calls.clear();
    }

    /**
     * The mail count never goes below zero; at 0 this does nothing.
     */
    public void decrementVoiceMail() {
        if (callsInformer.mailCount > 0) {
            callsInformer.mailCount--;
        }
    }

    public void detachUiComponent() {
        uiComponent = null;
    }

    /**
     * Resets only the missed-call part. With 2 missed calls and 3 unheard mails, getInformCount
     * drops from 5 to 3.
     */
    public void eraseNotification() {
        callsInformer.callsCount = 0;
    }

    public List getCallItems() {
        return calls;
    }

    public int getInformCount() {
        return callsInformer.getTotal();
    }

    public void incrementCallsCount() {
            callsInformer.callsCount++;
    }

    public void incrementMailCount() {
        callsInformer.mailCount++;
    }

    public void reloadContent() {
        checkReloadState();
    }

    public void setMailCount(int count) {
        callsInformer.mailCount = count;
    }

    /**
     * Automatic refreshes (isUserAction false) proceed only from NOT_DOWNLOADED. For example, an
     * automatic call while DOWNLOADING or DOWNLOADED returns at once, whereas a user action always
     * sends a new request.
     */
    public void updateHistory(final boolean isUserAction) {
        if (!isUserAction && callState != CallHistoryState.NOT_DOWNLOADED) return;
        AbstractJMessage message = new CallsHistoryRequest(account.getLogin());
        message.setCallBack(new AbstractInvoker() {

            // Voice mails are fetched only when the history response reports success.
            public void onBackground(CallsHistoryResponse response) {
                if (response.isSuccess()) {
                    getVoiceMailMessages();
                }
            }

            @Override
            public void onBackground(AbstractJMessage message) {
                // The framework passes the base type, and the cast routes it to the typed
                // overload; a message of another type would throw ClassCastException.
                onBackground((CallsHistoryResponse) message);
            }

            public void onError(CallsHistoryResponse message) {
                // Failure resets the state to NOT_DOWNLOADED, so the next automatic refresh tries
                // again instead of returning early.
                setCallState(CallHistoryState.NOT_DOWNLOADED);
                Log.d("CallsHistory", "onError " + message.toString());
                h.post(() -> {
                    if (uiComponent != null) {
                        uiComponent.stopRefreshing();
                    }

                });
            }

            @Override
            public void onError(AbstractJMessage message) {
                onError((CallsHistoryResponse) message);
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage message) {
                setCallState(CallHistoryState.NOT_DOWNLOADED);
                Log.d("CallsHistory", "onResponseTimeOut " + message.toString());
                h.post(() -> {
                    if (uiComponent != null) {
                        uiComponent.stopRefreshing();
                    }
                });
            }

            public void onSuccess(CallsHistoryResponse message) {
                Log.d("CallsHistory", "onSuccess " + message.toString());
                // Set before posting, so the redraw in the posted task sees DOWNLOADED and shows
                // the list or the empty page.
                setCallState(CallHistoryState.DOWNLOADED);

                h.post(() -> {
                    if (uiComponent != null) {
                        // The list is emptied only when a screen is attached. The emptying runs on
                        // the main thread, queued behind any addItemCall tasks already posted.
                        clear();
                        uiComponent.stopRefreshing();
                        Account currentAccount = SUMApplication.app().getCurrentAccount();
                        if (account == currentAccount) {
                            reloadContent();
                        }
                    }

                });
            }

            @Override
            public void onSuccess(AbstractJMessage message) {
                onSuccess((CallsHistoryResponse) message);
            }
        });
        Log.d("CallsHistory", "CallHistoryState.DOWNLOADING ");
        // Marked DOWNLOADING before the request is sent, so further automatic calls return early
        // until a callback changes the state.
        setCallState(CallHistoryState.DOWNLOADING);
        // The loading page is requested only on this instance's first update; the flag is cleared
        // even when no screen is attached at that moment.
        if (isFirstTime) {
            h.post(() -> {
                if (uiComponent != null)
                    uiComponent.showPageLoading();
            });
            isFirstTime = false;
        }
        message.execute(account.getConnections().getMessagesClient());
    }

    /**
     * Holds the two counters that make up the unread total shown to the user; they are plain ints
     * read and written without locking.
     */
    class CallsInformer {
        int mailCount = 0;
        int callsCount = 0;

        public int getTotal() {
            return callsCount + mailCount;
        }
    }

}

/*
 * Holds the parameters of one call as it is handed between Android components. A caller builds it
 * from an Intent's extras through fromIntent, and it can then travel inside Intents or Bundles as
 * a Parcelable. writeToParcel and the Parcel constructor form a pair and must read and write the
 * same fields in the same order. getCallItem turns the stored values into a CallItem for the rest
 * of the call code.
 */
package fm.android.conference.webrtc;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import im.sum.notifications.Payload;
import im.sum.p2p.CallItem;
import im.sum.p2p.CallType;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.SUMApplication;

public class CallArgument implements Parcelable {

    /**
     * Android uses this factory to rebuild instances from a Parcel, so it must stay public, static
     * and named CREATOR.
     */
    public final static Creator<CallArgument> CREATOR = new Creator<CallArgument>() {
        @Override
        public CallArgument createFromParcel(Parcel in) {
            return new CallArgument(in);
        }

        @Override
        public CallArgument[] newArray(int size) {
            return new CallArgument[size];
        }
    };
    public static String TAG = CallArgument.class.getCanonicalName();
    public final boolean isFromBackground;
    public final String sender;
    public final String receiver;
    public final String roomID;
    public final Payload payload;
    public final boolean isMyCall;
    public final String user;
    public final boolean isSipCall;
    public final boolean removeCallAfterFinish;
    public final boolean acceptNow;
    public final String uuid;
    public String sources;
    public final ChannelType callType;
    public boolean isPushCall;
    public String callId;

    /**
     * Both sender and user come from the same "USER_LOGIN" extra, so after this constructor they
     * hold the same value.
     */
    private CallArgument(Intent intent) {
        this.roomID = intent.getStringExtra("GROUP_ROOM_ID");
        this.payload = Payload.getPayload(intent.getStringExtra("PAYLOAD"));
        this.user = intent.getStringExtra("USER_LOGIN");

        this.isMyCall = intent.getBooleanExtra("MyCall", false);
        this.sender = intent.getStringExtra("USER_LOGIN");

        this.receiver = intent.getStringExtra("RECEIVER_LOGIN");
        // Yields null if the extra is absent; writeToParcel and the Parcel constructor carry that
        // null as -1.
        this.callType = (ChannelType) intent.getSerializableExtra("CALL_TYPE");

        this.isPushCall = intent.getBooleanExtra("PUSH_CALL", false);
        this.isFromBackground = intent.getBooleanExtra("OPENED_FROM_BACKGROUND", false);

        this.sources = intent.getStringExtra("fm.android.conference.webrtc.CallArgument.SOURCES");

        this.isSipCall = intent.getBooleanExtra("SIP_CALL", false);
        this.uuid = intent.getStringExtra("SIP_UUID");
        this.removeCallAfterFinish = intent.getBooleanExtra("remove_account_after_call", false);
        this.acceptNow = intent.getBooleanExtra("accept_call_now", false);

        this.callId = intent.getStringExtra("callid");
    }

    /**
     * Reads values in the same order writeToParcel writes them. Moving a read here without moving
     * the matching write there shifts every later value into the wrong field.
     */
    protected CallArgument(Parcel in) {
        this.isFromBackground = in.readByte() != 0;
        this.roomID = in.readString();
        this.receiver = in.readString();
        this.sender = in.readString();
        // The payload crosses the Parcel as the JSON text written by payload.toJsonString() and is
        // parsed back here.
        this.payload = Payload.getPayload(in.readString());
        int tmpCallType = in.readInt();
        // -1 means no call type; any other value indexes ChannelType.values(), e.g. 1 becomes the
        // second constant. Reordering the enum constants changes which type a written number
        // decodes to.
        this.callType = tmpCallType == -1 ? null : ChannelType.values()[tmpCallType];
        this.isMyCall = in.readByte() != 0;
        this.isPushCall = in.readByte() != 0;
        this.user = in.readString();

        this.isSipCall = in.readByte() != 0;
        this.uuid = in.readString();
        this.removeCallAfterFinish = in.readByte() != 0;
        this.acceptNow = in.readByte() != 0;

        this.callId = in.readString();
        this.sources = in.readString();
    }

    public static CallArgument fromIntent(Intent intent) {
        // Fails with NullPointerException on a null intent before any extra is read.
        return new CallArgument(Preconditions.checkNotNull(intent));
    }

    public boolean isPushedCall() {
        // Reads the push flag from the payload, not the isPushCall field set from the "PUSH_CALL"
        // extra; it is false when there is no payload.
        return payload != null ? payload.isPushCall() : false;
    }

    public boolean hasGroup() {
        return roomID != null;
    }

    public boolean hasPayload() {
        return payload != null;
    }

    public boolean isFromBackground() {
        return isFromBackground;
    }

    public String getUser() {
        // For calls the user started, this returns user; for incoming calls it returns sender.
        return isMyCall ? user : sender;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("roomID", roomID)
                .add("receiver", receiver)
                .add("sender", sender)
                .add("payload", payload)
                .add("callType", callType)
                .add("isMyCall", isMyCall)
                .add("isPushCall", isPushCall)
                .add("user", user)
                .add("sources", sources)
                .add("isSipCall", isSipCall)
                .add("removeCallAfterFinish", removeCallAfterFinish)
                .add("acceptNow", acceptNow)
                .add("callId", callId)
                .toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (isFromBackground ? 1 : 0));
        parcel.writeString(roomID);
        parcel.writeString(receiver);
        parcel.writeString(sender);
        if (payload == null)
            parcel.writeString(null);
        else
            parcel.writeString(payload.toJsonString());
        // Writes the ordinal, or -1 for null, matching the decoding in the Parcel constructor.
        parcel.writeInt(callType == null ? -1 : callType.ordinal());
        parcel.writeByte((byte) (isMyCall ? 1 : 0));
        parcel.writeByte((byte) (isPushCall ? 1 : 0));
        parcel.writeString(user);
        parcel.writeByte((byte) (isSipCall ? 1 : 0));
        parcel.writeString(uuid);
        parcel.writeByte((byte) (removeCallAfterFinish ? 1 : 0));
        parcel.writeByte((byte) (acceptNow ? 1 : 0));
        parcel.writeString(callId);
        parcel.writeString(sources);
    }

    public CallItem getCallItem() {
        CallItem callItem = new CallItem(!isMyCall);
        callItem.setPushed(isPushCall);
        callItem.setCallStatus(true);
        // The opponent is the other party: the sender for an incoming call (isMyCall false) and
        // the receiver for a call the user started.
        String receiverLogin = !isMyCall ? sender : receiver;
        callItem.setOpponent(receiverLogin);
        callItem.setCallStatus(true);
        callItem.setChannelType(callType);
        callItem.setContact(SUMApplication.app().getCurrentAccount().getContact(receiverLogin));
        // A SIP call is always typed SIP, whatever its channel. Otherwise AUDIO_CALL gives AUDIO,
        // and every other channel, including a null one, gives VIDEO.
        callItem.setType(isSipCall ? CallType.SIP : callType == ChannelType.AUDIO_CALL ? CallType.AUDIO : CallType.VIDEO);
        callItem.setCallId(callId);
        return callItem;
    }
}

/*
 * Holds one entry of the call log: the opponent, direction, outcome, start and end times, and the
 * call-setup data (offer/answer, candidates). generateCallItem builds an entry from an account
 * lookup. getDisplayName and getAvatar fall back from a stored name to the contact and then to the
 * raw opponent. compareTo sorts entries newest first. Entries cross Android components as a
 * Parcel, and only part of the state is carried; the Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package im.sum.p2p;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.Sets;
import com.safeum.android.R;

import im.sum.chat.Utils;
import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.data_types.VoiceMessage;
import im.sum.notifications.soundplayers.VoiceMessagePlayer;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.SyncUtils;

import java.util.Date;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.joda.time.Period;

/**
 * Comparable is implemented raw, so compareTo(Object) casts its argument, and comparing with
 * anything other than a CallItem throws ClassCastException.
 */
public class CallItem implements Comparable, Parcelable{
    private String callTime = "";
    private Date start;
    private Date end;
    private String opponent;
    private boolean isIncoming;
    private String offerAnswer;
    /**
     * Being a set, a candidate added twice is kept once; the concurrent set and queue allow access
     * from more than one thread.
     */
    private Set candidates = Sets.newConcurrentHashSet(); //for all candidates
    private Queue drainList = new ConcurrentLinkedQueue<String>();
    private CallState state;
    private boolean isFinished;
    private Contact contact;
    private CallType type;
    private ChannelType channelType;
    private boolean isPushed;
    private boolean isFast;
    private boolean isMissed;
    private boolean isStarted;
    private boolean isSip;
    private String displayName;
    private boolean iCanceledCall;

    private long id;
    private VoiceMessage voiceMessage;
    private VoiceMessagePlayer voiceMessagePlayer;

    private String callId;
    private long duration;

    /**
     * start is stamped with the creation time; setStart can replace it, and it may be null after
     * unparcelling.
     */
    public CallItem(boolean isIncoming) {
        this.setIncoming(isIncoming);
        start = new Date();
    }

    public CallItem(boolean isIncoming, String opponent) {
        this.setIncoming(isIncoming);
        this.opponent = opponent;
        start = new Date();
    }

    /**
     * The constructor sets isIncoming before setCallStatus runs, which matters because
     * setCallStatus reads it. The display name comes from the contact's title name, or, with
     * contact access, from a lookup by the opponent's number; with neither, displayName stays null
     * and getDisplayName falls back to the opponent.
     */
    public static CallItem generateCallItem(boolean isIncoming, String opponent, Account account, CallType callType, boolean isSucceeded, String callId, ChannelType channelType){
        CallItem call = new CallItem(isIncoming,opponent);
        call.setType(callType);
        call.setCallStatus(isSucceeded);
        call.setCallId(callId);
        call.setChannelType(channelType);
        String displayName;
        Contact contact = account.getContact(opponent);

        if (contact!=null) {
            displayName = contact.getTitleName();
            call.setDisplayName(displayName);
        } else if (SumContract.isAccessContacts()) {
            displayName = SyncUtils.getContactDisplayNameByNumber(call.getOpponent());
            call.setDisplayName(displayName);
        }

        if (contact!=null)
            call.setContact(contact);

        return call;
    }

    @Override
    public int compareTo(Object another) {
        return compareTo((CallItem) another);
    }

    /**
     * Negating the Date comparison puts later calls first: a call started at 10:05 against one at
     * 10:00 gives 1, negated to -1, so the 10:05 call sorts ahead. A null start on either side
     * counts as equal.
     */
    public int compareTo(CallItem callItem) {
        if (start == null || callItem.getStart() == null)
            return 0;

        return start.compareTo(callItem.getStart()) * -1;
    }

    /**
     * A stored displayName wins; without one, the contact's display name is used; with neither,
     * the opponent string is returned. Because generateCallItem stores the contact's title name,
     * that value takes precedence over contact.getDisplayName().
     */
    public String getDisplayName() {
        if (displayName!=null || contact==null) {
            return displayName == null ? opponent : displayName;
        }
        return contact.getDisplayName();
    }

    public String getOpponent() {
        return opponent;}

    public Date getStart() {
        return start;}

    /**
     * The Joda Period from start to now is split into years, months, weeks, days and so on, so the
     * days field here only runs from 0 to 6. A call 10 days old is 1 week and 3 days, which prints
     * as a day/month date. One 3 days old gives "3" plus the days-ago text. Exactly 1 day gives
     * "yesterday". 90 minutes gives "1" plus the hours-ago text. Anything under a minute falls
     * through to seconds.
     */
    public String getWhen() {
        Period period = new Period(start.getTime(), new Date().getTime());
        if (period.getYears() > 0) {
            return Utils.DAY_MONTH_FORMAT.format(start);
        } else if (period.getMonths() > 0) {
            return Utils.DAY_MONTH_FORMAT.format(start);
        } else if (period.getWeeks() > 0) {
            return Utils.DAY_MONTH_FORMAT.format(start);
        } else if (period.getDays() > 1) {
            return period.getDays() + SUMApplication.app().getString(R.string.days_ago);
        } else if (period.getDays() == 1) {
            return SUMApplication.app().getString(R.string.yesterday);
        } else if (period.getHours() > 0) {
            return period.getHours() + SUMApplication.app().getString(R.string.hours_ago);
        } else if (period.getMinutes() > 0) {
            return period.getMinutes() + SUMApplication.app().getString(R.string.minutes_ago);
        } else {
            return period.getSeconds() + SUMApplication.app().getString(R.string.seconds_ago);
        }
    }

    public Drawable getAvatar(){
        return contact==null? Resources.Avatar.SMALL_UNDEFINED: contact.getAvatar();}

    public boolean isContactAdded(){
        return contact!=null? true : false;}

    public boolean isDisplayNameExist(){
        return displayName!=null? true:false;}

    public ChannelType getChannelType(){
        return this.channelType;}

    public void setStart(Date start){
        this.start = start;}

    public void setDisplayName(String displayName){
        this.displayName = displayName;}

    public void setOpponent(String opponent){
        this.opponent = opponent;}

    public void setIncoming(boolean isIncoming){
        this.isIncoming = isIncoming;}

    public void setContact(Contact contact){
        this.contact = contact;}

    public void setType(CallType type){
        this.type = type;}

    public CallType getType(){
        return this.type;}

    public void setChannelType(ChannelType channelType){
        this.channelType = channelType;}

    public CallState getState(){
        return state;}

    /**
     * Depends on isIncoming being set first. A successful call maps to INCOME_SUCCEED or
     * OUTCOME_SUCCEED by direction. A failed incoming call is INCOME_MISSED, and a failed outgoing
     * one is OUTCOME_IGNORED.
     */
    public void setCallStatus(boolean isSucceeded){
        this.state = isSucceeded
                ? isIncoming
                    ? CallState.INCOME_SUCCEED
                    : CallState.OUTCOME_SUCCEED
                : isIncoming
                    ? CallState.INCOME_MISSED
                    : CallState.OUTCOME_IGNORED;
    }

    @Override
    public String toString() {
        return "CallItem{" +
                "start=" + start +
                ", end=" + end +
                ", callTime='" + callTime + '\'' +
                ", opponent='" + opponent + '\'' +
                ", isIncoming=" + isIncoming +
                ", offerAnswer='" + offerAnswer + '\'' +
                ", candidates=" + candidates +
                ", drainList=" + drainList +
                ", state=" + state +
                ", isFinished=" + isFinished +
                ", contact=" + contact +
                ", type=" + type +
                ", channelType=" + channelType +
                ", isPushed=" + isPushed +
                ", isFast=" + isFast +
                ", isMissed=" + isMissed +
                ", isStarted=" + isStarted +
                ", isSip=" + isSip +
                ", displayName='" + displayName + '\'' +
                ", iCanceledCall=" + iCanceledCall +
                ", id=" + id +
                ", voiceMessage=" + voiceMessage +
                ", voiceMessagePlayer=" + voiceMessagePlayer +
                ", callId='" + callId + '\'' +
                '}';
    }

    public void setVoiceMessage(VoiceMessage voiceMessage) {
        this.voiceMessage = voiceMessage;
    }

    public VoiceMessage getVoiceMessage() {
        return voiceMessage;
    }

    public VoiceMessagePlayer getVoiceMessagePlayer() {
        return voiceMessagePlayer;
    }

    public void setVoiceMessagePlayer(VoiceMessagePlayer voiceMessagePlayer) {
        this.voiceMessagePlayer = voiceMessagePlayer;
    }

    /**
     * Reads in the same order writeToParcel writes. A value of -1 restores a null date or enum.
     * Enums are restored by ordinal, so the constant order of CallState, CallType and ChannelType
     * must match between the writer and the reader.
     */
    protected CallItem(Parcel in) {
        long tmpStart = in.readLong();
        // Fields that are not parcelled come back as defaults: candidates and drainList as fresh
        // empty collections from their initializers, and contact, voiceMessage,
        // voiceMessagePlayer, callId, id, duration and iCanceledCall as null, zero or false.
        start = tmpStart == -1 ? null : new Date(tmpStart);
        long tmpEnd = in.readLong();
        end = tmpEnd == -1 ? null : new Date(tmpEnd);
        callTime = in.readString();
        opponent = in.readString();
        isIncoming = in.readByte() != 0;
        offerAnswer = in.readString();
        int tmpState = in.readInt();
        state = tmpState == -1 ? null : CallState.values()[tmpState];
        isFinished = in.readByte() != 0;
        int tmpType = in.readInt();
        type = tmpType == -1 ? null : CallType.values()[tmpType];
        int tmpChannelType = in.readInt();
        channelType = tmpChannelType == -1 ? null : ChannelType.values()[tmpChannelType];
        isPushed = in.readByte() != 0;
        isFast = in.readByte() != 0;
        isMissed = in.readByte() != 0;
        isStarted = in.readByte() != 0;
        isSip = in.readByte() != 0;
        displayName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 stands for a null Date or enum so the reader can tell absence from a value; the
        // boolean flags are packed one per byte as 1 or 0.
        dest.writeLong(start != null ? start.getTime() : -1L);
        dest.writeLong(end != null ? end.getTime() : -1L);
        dest.writeString(callTime);
        dest.writeString(opponent);
        dest.writeByte((byte) (isIncoming ? 1 : 0));
        dest.writeString(offerAnswer);
        dest.writeInt(state == null ? -1 : state.ordinal());
        dest.writeByte((byte) (isFinished ? 1 : 0));
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeInt(channelType == null ? -1 : channelType.ordinal());
        dest.writeByte((byte) (isPushed ? 1 : 0));
        dest.writeByte((byte) (isFast ? 1 : 0));
        dest.writeByte((byte) (isMissed ? 1 : 0));
        dest.writeByte((byte) (isStarted ? 1 : 0));
        dest.writeByte((byte) (isSip ? 1 : 0));
        dest.writeString(displayName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by reflection to rebuild CallItems and arrays of them from a
     * Parcel.
     */
    public static final Creator<CallItem> CREATOR = new Creator<CallItem>() {
        @Override
        public CallItem createFromParcel(Parcel in) {
            return new CallItem(in);
        }

        @Override
        public CallItem[] newArray(int size) {
            return new CallItem[size];
        }
    };

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public boolean isPushed() {
        return isPushed;
    }

    public void setPushed(boolean isPushed) {
        this.isPushed = isPushed;
    }

    public boolean isFast() {
        return isFast;
    }

    public void setFast(boolean isFast) {
        this.isFast = isFast;
    }

    public void setSip(boolean isSip) {
        this.isSip = isSip;
    }

    /** The peers are connected: the conversation begins. */
    public void startCall() {
        isStarted = true;
    }

    public boolean isFinished() {
        return isFinished;
    }

    /** Records the talk time shown when the call ended, which ends the call. */
    public void setCallTime(String callTime) {
        // The end time is taken at the moment the talk-time text is recorded, not passed in, so
        // this must be called when the call actually ends.
        this.callTime = callTime;
        end = new Date();
        isFinished = true;
    }

    public void setiCanceledCall(boolean iCanceledCall) {
        this.iCanceledCall = iCanceledCall;
    }

    public boolean isiCanceledCall() {
        return iCanceledCall;
    }

    /**
     * The raw Set takes any object, but only Strings are added here; clearCandidates empties it
     * for a new round of setup.
     */
    public void addCandidate(String candidate) {
        candidates.add(candidate);
    }

    public void clearCandidates() {
        candidates.clear();
    }

    /**
     * Each state carries the drawable shown in the call log; OUTCOME_IGNORED reuses the outgoing
     * icon, so successful and unanswered outgoing calls look alike.
     */
    public enum CallState {
        INCOME_SUCCEED(R.drawable.ic_action_phone_incoming),

        OUTCOME_SUCCEED(R.drawable.ic_action_phone_outgoing),
        INCOME_MISSED(R.drawable.ic_action_phone_missed),
        OUTCOME_IGNORED(R.drawable.ic_action_phone_outgoing);

        private int resourcesID;

        /**
         * Enum constants are single shared instances, so calling setResourcesID on one changes its
         * icon for every user of that constant.
         */
        private CallState (int resourcesID) {
            setResourcesID(resourcesID);}

        public int getResourcesID() {
            return resourcesID;}

        public void setResourcesID(int resourcesID) {
            this.resourcesID = resourcesID;}
    }
}

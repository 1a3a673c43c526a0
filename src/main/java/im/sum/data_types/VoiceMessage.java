/*
 * Holds one voice mail's fields, each set through its own setter, plus an optional recording.
 * getCallItem turns the message into a calls-history entry that links back to this object.
 */
package im.sum.data_types;

import im.sum.p2p.CallItem;
import im.sum.p2p.CallType;

import java.util.Date;

/**
 * A voice mail left for the account: from whom, when (calldate, seconds since 1970), how long,
 * and whether it was heard (1).
 */
public class VoiceMessage {

    private int id;
    private String from;
    private String to;
    private int size;
    private int heard;
    private int duration;
    private int callDate;
    private String dateConverted;
    private byte[] mp3data;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getHeard() {
        return heard;
    }

    public void setHeard(int heard) {
        this.heard = heard;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getCallDate() {
        return callDate;
    }

    public void setCallDate(int callDate) {
        this.callDate = callDate;
    }

    public void setDateConverted(String dateConverted) {
        this.dateConverted = dateConverted;
    }

    public String getDateConverted() {
        return dateConverted;
    }

    /** The recording, once it has been fetched; null before. */
    public byte[] getMp3data() {
        return mp3data;
    }

    /** The history entry of the call the message was left in: an unanswered incoming call. */
    public CallItem getCallItem() {
        CallItem item = new CallItem(true, from);
        // The multiplication is done in long. In int, 1700000000 * 1000 would overflow; callDate *
        // 1000L gives 1700000000000 milliseconds.
        item.setStart(new Date(callDate * 1000L));
        item.setType(CallType.SIP);
        item.setCallStatus(false);
        // Message 42 gets the call id "voicemail:42".
        item.setCallId("voicemail:" + id);
        item.setVoiceMessage(this);
        return item;
    }
}

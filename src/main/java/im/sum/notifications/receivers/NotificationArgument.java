/*
 * Packs an action code and the two logins it concerns so they can travel as a Parcelable, for
 * example in an Intent. An instance is built once through Builder and cannot change afterwards.
 * The Parcel constructor and writeToParcel handle the same three values in the same order, and
 * that order is what makes the round trip work.
 */
package im.sum.notifications.receivers;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;

/**
 * What a notification action is about: the action code, who sent and who received.
 */
public class NotificationArgument implements Parcelable {

    /**
     * Android rebuilds instances from a Parcel through this static field; a Parcelable without it
     * cannot be read back.
     */
    public final static Creator<NotificationArgument> CREATOR = new Creator<NotificationArgument>() {
        @Override
        public NotificationArgument createFromParcel(Parcel in) {
            return new NotificationArgument(in);
        }

        @Override
        public NotificationArgument[] newArray(int size) {
            return new NotificationArgument[size];
        }
    };

    public final int action;
    public final String sender;
    public final String receiver;

    private NotificationArgument(Builder builder) {
        this.action = builder.action;
        this.sender = builder.sender;
        this.receiver = builder.receiver;
    }

    protected NotificationArgument(Parcel in) {
        // Reads must follow writeToParcel's order: int, then sender, then receiver. Swapping the
        // two string reads would put the receiver's login into sender without any error.
        this.action = in.readInt();
        this.sender = in.readString();
        this.receiver = in.readString();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(action);
        parcel.writeString(sender);
        parcel.writeString(receiver);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("action", action)
                .add("sender", sender)
                .add("receiver", receiver)
                .toString();
    }

    public static class Builder {
        /**
         * Stays 0 when action() is never called, and builds with that code.
         */
        private int action;
        private String sender;
        private String receiver;

        public Builder action(int action) {
            this.action = action;
            return this;
        }

        public Builder sender(String sender) {
            this.sender = sender;
            return this;
        }

        public Builder receiver(String receiver) {
            this.receiver = receiver;
            return this;
        }

        public NotificationArgument build() {
            return new NotificationArgument(this);
        }
    }
}

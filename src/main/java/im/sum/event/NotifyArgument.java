/*
 * Builds a named event and, on notifying, sends it as an app broadcast whose action is the event
 * name, so receivers registered for that action react.
 */
package im.sum.event;

import android.content.Intent;

import im.sum.store.SUMApplication;

/**
 * A screen refresh event, sent as a broadcast with the event name as its action.
 */
public class NotifyArgument {

    private final String event;

    private NotifyArgument(String event) {
        this.event = event;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public void notifying() {
        // Uses the application context, not a screen's.
        SUMApplication.app().sendBroadcast(new Intent(event));
    }

    public static class Builder {
        private String event;

        public Builder event(String event) {
            this.event = event;
            return this;
        }

        public NotifyArgument build() {
            return new NotifyArgument(event);
        }
    }
}

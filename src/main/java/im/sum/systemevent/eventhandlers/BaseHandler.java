/*
 * Base for broadcast receivers bound to one action string set at construction; getIntentFilter
 * builds a new filter for that action on every call.
 */
package im.sum.systemevent.eventhandlers;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * A broadcast receiver for one action; registrations use {@link #getIntentFilter()}.
 */
public abstract class BaseHandler extends BroadcastReceiver {

    private final String action;

    public BaseHandler(String action) {
        this.action = action;
    }

    public IntentFilter getIntentFilter() {
        return new IntentFilter(action);
    }
}

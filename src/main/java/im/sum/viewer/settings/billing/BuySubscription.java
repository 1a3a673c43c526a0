/*
 * Builds the whole screen in code under the subscriptions title: one centered text view with the
 * no-subscription message, with no layout resource, buttons or purchase logic.
 */
package im.sum.viewer.settings.billing;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.safeum.android.R;

import im.sum.chat.BaseActivity;

/**
 * Subscriptions screen. No store is reachable here, so no subscription is offered or held.
 */
public class BuySubscription extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.go_to_subscriptions);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.no_subscription);
        setContentView(text);
    }
}

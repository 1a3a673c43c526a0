/*
 * Offers a choice between opening the subscription purchase screen and watching a rewarded ad.
 * onCreate builds one rewarded ad, tags it with server-side verification data carrying the current
 * account's login, starts loading it at once and wires both buttons. The ad button shows the ad
 * only if loading has finished. The screen closes when the user earns the reward, or straight away
 * if the ad is not ready yet. Since back presses are ignored, those two cases are the only ways
 * this screen finishes itself.
 */
package im.sum.viewer.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.safeum.android.R;

import im.sum.chat.BaseActivity;
import im.sum.store.SUMApplication;
import im.sum.viewer.settings.billing.BuySubscription;

public class ActivityWelcomeRoute extends BaseActivity {
    public static final String TAG = ActivityWelcomeRoute.class.getName();

    private Button btnShowAdv;

    private Button btnGoToSubscriptions;

    private RewardedAd rewardedAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG, "onCreate");
        setContentView(R.layout.activity_welcome_route);

        btnShowAdv = findViewById(R.id.show_adv);
        btnGoToSubscriptions = findViewById(R.id.go_to_string);
        rewardedAd = new RewardedAd(this, "ca-app-pub-0000000000000000/0000000000");
        // The custom data is a fixed prefix followed by the current account's login, so the
        // server-side reward verification can tell which account watched. It is attached before
        // loadAd is called.
        ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
            .setCustomData("safeum:" + SUMApplication.app().getCurrentAccount().getLogin())
            .build();
        rewardedAd.setServerSideVerificationOptions(options);

        // Both load callbacks are empty, so a failed load is neither retried nor reported.
        // Readiness is checked only when the user taps, through isLoaded.
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        };
        // Loading starts as soon as the screen is created so the ad may be ready by the first tap.
        // Only this one load is made per onCreate.
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);

        btnGoToSubscriptions.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // This screen is not finished here, so leaving the subscription screen returns the
                // user to this choice.
                Intent intent = new Intent(SUMApplication.app(), BuySubscription.class);
                startActivity(intent);
            }
        });

        btnShowAdv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // If the ad has not loaded, for example on a tap a moment after the screen opens,
                // the screen closes at once instead of waiting.
                if (rewardedAd.isLoaded()) {
                    Activity activityContext = ActivityWelcomeRoute.this;
                    RewardedAdCallback adCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            // Ad opened.
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            // Ad closed.
                        }

                        @Override
                        public void onUserEarnedReward(RewardItem reward) {
                            // User earned reward.
                            finish();
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            // Ad failed to display
                        }
                    };
                    rewardedAd.show(activityContext, adCallback);
                } else {
                    Log.d("TAG", "The rewarded ad wasn't loaded yet.");
                    finish();
                }

            }
        });
    }

    /**
     * Not calling super keeps the back key from finishing this screen.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }
}

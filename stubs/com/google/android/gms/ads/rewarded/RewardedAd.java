// Stand-in for Play Services Ads' com.google.android.gms.ads.rewarded.RewardedAd (not served by
// Maven Central). There is no ad network: a load finds an ad only when one was put in stock for
// its ad unit with fillForTest(), which nothing in the app calls, so in the app every load fails
// with "no fill" and the screen takes its "no ad ready" branch. A stocked ad, once loaded and
// shown, opens, grants its reward and closes at once. Callbacks come on the main thread.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class RewardedAd {

    private static final String TAG = "RewardedAd";
    private static final int ERROR_CODE_NO_FILL = 3;
    private static final int ERROR_CODE_AD_REUSED = 1;
    private static final int ERROR_CODE_NOT_READY = 2;

    private static final Map<String, Deque<RewardItem>> STOCK = new HashMap<>();

    /** Stand-in only (for tests): puts one ad with this reward in stock for the ad unit. */
    public static void fillForTest(String adUnitId, final String rewardType, final int rewardAmount) {
        synchronized (STOCK) {
            Deque<RewardItem> ads = STOCK.get(adUnitId);
            if (ads == null) {
                ads = new ArrayDeque<>();
                STOCK.put(adUnitId, ads);
            }
            ads.add(new RewardItem() {
                @Override
                public String getType() {
                    return rewardType;
                }

                @Override
                public int getAmount() {
                    return rewardAmount;
                }
            });
        }
    }

    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ServerSideVerificationOptions verificationOptions;
    private RewardItem ad;
    private boolean shown;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.verificationOptions = options;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        main.post(() -> {
            RewardItem next;
            synchronized (STOCK) {
                Deque<RewardItem> ads = STOCK.get(adUnitId);
                next = ads == null ? null : ads.poll();
            }
            if (next == null) {
                callback.onRewardedAdFailedToLoad(ERROR_CODE_NO_FILL);
                return;
            }
            ad = next;
            shown = false;
            callback.onRewardedAdLoaded();
        });
    }

    public boolean isLoaded() {
        return ad != null && !shown;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        main.post(() -> {
            if (ad == null) {
                callback.onRewardedAdFailedToShow(ERROR_CODE_NOT_READY);
                return;
            }
            if (shown) {
                callback.onRewardedAdFailedToShow(ERROR_CODE_AD_REUSED);
                return;
            }
            shown = true;
            callback.onRewardedAdOpened();
            // The custom data is only logged here; the SDK instead hands it to the ad network's
            // server-side verification callback.
            Log.d(TAG, "reward " + ad.getAmount() + " " + ad.getType() + " for "
                    + (verificationOptions == null ? "-" : verificationOptions.getCustomData()));
            callback.onUserEarnedReward(ad);
            callback.onRewardedAdClosed();
        });
    }
}

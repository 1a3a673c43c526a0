// Stand-in for Play Services Ads' com.google.android.gms.ads.rewarded.RewardedAdLoadCallback (not
// served by Maven Central): the outcome of RewardedAd.loadAd, on the main thread.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}

// Stand-in for Play Services Ads' com.google.android.gms.ads.rewarded.RewardedAdCallback (not
// served by Maven Central): the events of showing a rewarded ad, on the main thread.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}

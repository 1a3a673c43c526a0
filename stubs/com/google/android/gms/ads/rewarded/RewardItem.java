// Stand-in for Play Services Ads' com.google.android.gms.ads.rewarded.RewardItem (not served by
// Maven Central): what the user earns for watching a rewarded ad.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}

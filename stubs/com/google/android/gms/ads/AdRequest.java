// Stand-in for Play Services Ads' com.google.android.gms.ads.AdRequest (not served by Maven
// Central): an ad request; the stand-in's ads carry no targeting, so it holds nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for com.google.android.gms.ads (Google Mobile Ads), which no package registry serves.
// An AdRequest carries nothing; InterstitialAd never fills it.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

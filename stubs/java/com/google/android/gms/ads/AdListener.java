// Stand-in for com.google.android.gms.ads (Google Mobile Ads), which no package registry serves.
// Callbacks of an InterstitialAd; both do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

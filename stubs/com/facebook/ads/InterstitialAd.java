/*
 * Stand-in for the Audience Network ad SDK (com.facebook.ads): an ad service is not rebuilt here.
 * It never loads an ad, so isAdLoaded() stays false and the app shows none.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}

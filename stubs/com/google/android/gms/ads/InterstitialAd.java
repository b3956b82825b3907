// Stand-in for Google Mobile Ads InterstitialAd: loads at once; show() counts the showing and closes at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    // How many interstitials were shown in this process (for tests; nothing is drawn).
    public static int shownCount;
    // The request of the latest load in this process (for tests).
    public static AdRequest lastRequest;
    private boolean loaded;
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {}

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return listener; }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        loaded = true;
        if (listener != null) listener.onAdLoaded();
    }

    public boolean isLoaded() { return loaded; }

    public void show() {
        if (!loaded) return;
        loaded = false;
        shownCount++;
        if (listener != null) listener.onAdClosed();
    }
}

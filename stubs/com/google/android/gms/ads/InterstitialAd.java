// Stand-in for Google's ad SDK, which no reachable registry serves: an interstitial that never loads.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Never loads, unlike the real SDK.
 */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

// Stand-in for AppLovin MAX's MaxInterstitialAd.
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxInterstitialAd extends StubAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }
}

// Stand-in for AppLovin MAX's MaxRewardedAd.
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxRewardedAd extends StubAd {
    /**
     * Gives a new ad on every call, unlike MAX, which shares one instance per ad unit.
     */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd();
    }
}

// Stand-in for AppLovin MAX's banner view MaxAdView (not a real view here).
package com.applovin.mediation.ads;

import android.content.Context;

public class MaxAdView extends StubAd {
    public MaxAdView(String adUnitId, Context context) {
    }
}

// Stand-in for AppLovin MAX's MaxAd: the ad handed to the listener (no members are used).
package com.applovin.mediation;

public interface MaxAd {
}

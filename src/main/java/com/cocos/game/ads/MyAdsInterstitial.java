/*
 * Creates an interstitial for the unit AdManage gives for INTERSTITIAL_TYPE and starts loading it
 * at once; the ad is reached through the public interstitialAd field.
 */
package com.cocos.game.ads;

import android.app.Activity;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.cocos.game.AdManage;

public class MyAdsInterstitial {
    public MaxInterstitialAd interstitialAd;

    public void createInterstitialAd(Activity activity) {
        interstitialAd = new MaxInterstitialAd(AdManage.getInstance().getUnitID(AdManage.INTERSTITIAL_TYPE), activity);
        interstitialAd.loadAd();
    }
}

package com.cocos.game.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.cocos.game.AdManage;

public class MyAdsInterstitial implements MaxAdListener {
    public MaxInterstitialAd interstitialAd;

    public void createInterstitialAd(Activity activity) {
        interstitialAd = new MaxInterstitialAd(AdManage.getInstance().getUnitID("1"), activity);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
    }
}

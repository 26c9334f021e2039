package com.cocos.game.ads;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.cocos.game.AdManage;

public class MyAdsBanner implements MaxAdListener {
    public MaxAdView adView;

    public void createBannerAd(Context context) {
        adView = new MaxAdView(AdManage.getInstance().getUnitID("0"), context);
        adView.setListener(this);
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

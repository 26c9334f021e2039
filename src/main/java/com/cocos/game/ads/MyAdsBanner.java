/*
 * Creates a banner view for the unit AdManage gives for BANNER_TYPE and exposes it through the
 * public adView field.
 */
package com.cocos.game.ads;

import android.content.Context;

import com.applovin.mediation.ads.MaxAdView;
import com.cocos.game.AdManage;

public class MyAdsBanner {
    public MaxAdView adView;

    public void createBannerAd(Context context) {
        adView = new MaxAdView(AdManage.getInstance().getUnitID(AdManage.BANNER_TYPE), context);
    }
}

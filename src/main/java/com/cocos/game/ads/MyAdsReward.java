/*
 * Creates the rewarded ad for AdManage's REWARDED_TYPE unit, registers itself as listener and
 * starts loading. Only onUserRewarded and onAdHidden act, each calling back into AdManage.
 */
package com.cocos.game.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.cocos.game.AdManage;

public class MyAdsReward implements MaxRewardedAdListener {
    public MaxRewardedAd rewardedAd;

    public void createRewardedAd(Activity activity) {
        rewardedAd = MaxRewardedAd.getInstance(AdManage.getInstance().getUnitID(AdManage.REWARDED_TYPE), activity);
        // The listener is set before loadAd so the load's callbacks reach this object.
        rewardedAd.setListener(this);
        rewardedAd.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        AdManage.getInstance().userRewardedCallBack();
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Runs on every hide, whether or not a reward was granted.
        AdManage.getInstance().rewardCallBack();
    }
}

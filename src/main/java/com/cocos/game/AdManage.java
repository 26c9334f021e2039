/*
 * Keeps one shared instance that holds the banner, interstitial and rewarded ad wrappers, and
 * exposes static methods that act through it. init must receive the app's AppActivity before the
 * interstitial or rewarded show methods run, since it passes the activity to both wrappers. For
 * rewarded video, showRewardVideoAd clears two static flags and the ad callbacks set them again.
 * The script reads those flags through videoCloseListener and videoRewardedListener, and it is
 * also sent "ad_fail" and "ad_close" messages.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.cocos.game.ads.AdsOpen;
import com.cocos.game.ads.MyAdsBanner;
import com.cocos.game.ads.MyAdsInterstitial;
import com.cocos.game.ads.MyAdsReward;
import com.cocos.lib.JsbBridge;

import java.util.Objects;

public class AdManage {
    public static final String AD_OPEN_ID = "";
    private static final String AD_UNIT_ID = "";//插页广告
    private static final String AD_BANNER_UNIT_ID = "";//横幅广告
    private static final String AD_VIDEO_ID = "";//激励视频
    public static final String BANNER_TYPE = "0";
    public static final String INTERSTITIAL_TYPE = "1";

    public static final String REWARDED_TYPE = "8";

    private static String NATIVE_TYPE = "2";

    private static String SPLASH_TYPE = "5";

    private static boolean isVideoClose = false;
    private static boolean isVideoRewarded = false;
    private static AdManage mInstance;
    public final String TAG = "ADManage";
    private AppActivity mainActive = null;
    private int screenWidth;
    private String adPos;
    private AdsOpen admobOpenManager;
    private MaxAdView adView;
    private LinearLayout bannerLayout;
    private MyAdsBanner admobBanner = new MyAdsBanner();
    private MyAdsInterstitial admobInterstitial = new MyAdsInterstitial();
    private MyAdsReward admobRewarded = new MyAdsReward();

    public AdManage() {

    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static AdManage getInstance() {
        if (mInstance == null) {
            mInstance = new AdManage();
        }
        return mInstance;
    }

    public static boolean videoCloseListener() {
        return isVideoClose;
    }

    public static boolean videoRewardedListener() {
        return isVideoRewarded;
    }

    /**
     * Maps a type code to its unit ID: "0" is banner, "8" is rewarded and "1" is interstitial. Any
     * other code, including NATIVE_TYPE and SPLASH_TYPE, yields "", and adType must not be null.
     */
    public String getUnitID(String adType) {
        String unitID = "";
        if (adType.equals(BANNER_TYPE)) {
            unitID = AD_BANNER_UNIT_ID;//横幅
        } else if (adType.equals(REWARDED_TYPE)) {
            unitID = AD_VIDEO_ID;//激励视频
        } else if (adType.equals(INTERSTITIAL_TYPE)) {
            unitID = AD_UNIT_ID;//插页广告
        }
        return unitID;
    }

    public void init(Activity activity) {
        // The cast throws ClassCastException if the activity is not an AppActivity.
        mainActive = (AppActivity) activity;
        admobInterstitial.createInterstitialAd(activity);
        admobRewarded.createRewardedAd(activity);
    }


    public void initBanner(Context context) {
        admobBanner.createBannerAd(context);
    }

    /**
     * banner广告
     */
    public static void showBannerAd(String pos) {
        Log.d(getInstance().TAG, "jsb调用banner");
        getInstance().admobBanner.adView.loadAd();
    }

    public static void hideBannerAd() {
        Log.d(getInstance().TAG, "jsb调用banner-hideBannerAd");

    }

    public void loadBannerAd() {
    }

    /**
     * 插页广告
     */
    public static void loadInterstitalAd() {
    }

    public static void showInterstitialAd() {
        Log.d(getInstance().TAG, "");
        // When no ad is ready, this call only starts a load, so the ad can appear on a later call.
        if (getInstance().admobInterstitial.interstitialAd.isReady()) {
            getInstance().admobInterstitial.interstitialAd.showAd();
        } else {
            getInstance().admobInterstitial.interstitialAd.loadAd();
        }
    }

    /**
     * 激励视频广告
     */
    public static void initVideoAd() {
    }

    public static void showRewardVideoAd() {
        Log.d(getInstance().TAG, "");
        // Both flags are reset before each attempt so the script never reads the close or reward
        // state of a previous video.
        isVideoClose = false;
        isVideoRewarded = false;
        if (getInstance().admobRewarded.rewardedAd.isReady()) {
            Log.d(getInstance().TAG, "rewardedAd isReady");

            getInstance().admobRewarded.rewardedAd.showAd();
        } else {
            // The script hears "ad_fail" at once while a load starts for the next request.
            JsbBridge.sendToScript("ad_fail");
            getInstance().admobRewarded.rewardedAd.loadAd();
        }
    }

    /**
     * 开屏广告
     */
    public static void showOpenAd() {
    }

    public void rewardCallBack() {
        isVideoClose = true;
        // The flag is set before the script is notified, so a handler for "ad_close" already sees
        // videoCloseListener as true.
        JsbBridge.sendToScript("ad_close");
    }

    public void userRewardedCallBack() {
        isVideoRewarded = true;
    }

    /**
     * Always reports a connection without checking.
     */
    public boolean networkConnect() {
        return true;
    }

}

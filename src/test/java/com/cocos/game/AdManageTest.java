/*
 * Checks what AdManage's show calls do to the ad objects and to the messages sent through
 * JsbBridge. setUp re-initialises the shared AdManage singleton with a new activity before each
 * test. It also clears JsbBridge.sent, so each test sees only the messages its own calls produce.
 * Rewarded and interstitial ads follow one rule: shown and used up when ready, otherwise loaded.
 * The banner becomes ready only once it is shown.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.cocos.game.ads.MyAdsBanner;
import com.cocos.game.ads.MyAdsInterstitial;
import com.cocos.lib.JsbBridge;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManageTest {
    private final AdManage ads = AdManage.getInstance();

    @Before
    public void setUp() {
        // created without onCreate, so the SDK start does not run
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).get();
        ads.init(activity);
        ads.initBanner(activity);
        JsbBridge.sent.clear();
    }

    @Test
    public void rewardedFailsAndLoadsWhenNotReady() {
        AdManage.showRewardVideoAd(); // loaded by init: shown, closed
        AdManage.showRewardVideoAd(); // used up: fails, loads
        AdManage.showRewardVideoAd(); // shown, closed
        assertEquals(Arrays.asList("ad_close", "ad_fail", "ad_close"), JsbBridge.sent);
    }

    @Test
    public void interstitialShowsWhenReadyElseLoads() {
        // The private field is read by reflection to reach the ad object itself.
        MaxInterstitialAd ad = ((MyAdsInterstitial) getField(ads, "admobInterstitial")).interstitialAd;
        assertTrue(ad.isReady());
        AdManage.showInterstitialAd();
        // Showing uses the ad up.
        assertFalse(ad.isReady());
        AdManage.showInterstitialAd();
        // The second call finds the ad not ready and loads it.
        assertTrue(ad.isReady());
    }

    @Test
    public void showBannerLoadsIt() {
        MaxAdView banner = ((MyAdsBanner) getField(ads, "admobBanner")).adView;
        assertFalse(banner.isReady());
        AdManage.showBannerAd("bottom");
        AdManage.hideBannerAd();
        // Hiding does not undo the load started by show.
        assertTrue(banner.isReady());
    }

    @Test
    public void unitIdsAreBlank() {
        for (String type : new String[] {"0", "1", "8", "2"}) {
            assertEquals("", ads.getUnitID(type)); // the ids are blank in AdManage
        }
    }
}

// Stand-in for what AppLovin MAX's ads share: loading is instant and offline; showing plays the callbacks.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxRewardedAdListener;

class StubAd implements MaxAd {
    private MaxAdListener listener;
    private boolean ready;

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        ready = true;
        if (listener != null) listener.onAdLoaded(this);
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (ready) {
            ready = false;
            if (listener == null) return;
            listener.onAdDisplayed(this);
            if (listener instanceof MaxRewardedAdListener rewarded) {
                // Passes null as the reward, whereas MAX passes a MaxReward with a label and
                // amount.
                rewarded.onUserRewarded(this, null);
            }
            listener.onAdHidden(this);
        }
    }
}

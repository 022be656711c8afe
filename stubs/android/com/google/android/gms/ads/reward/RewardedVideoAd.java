// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): only the members the app calls.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        main.post(new Runnable() {
            public void run() {
                loaded = true;
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    /** Plays the video to its end: the user is rewarded, then closes it. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(new Runnable() {
            public void run() {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(new RewardItem());
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    /** Drops the ad: no callback that is still due arrives. */
    public void destroy(Context context) {
        main.removeCallbacksAndMessages(null);
    }
}

// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): only the members the app calls.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    /** Set by a test to have every load fail, as when the network has no ad to fill the place. */
    public static boolean noFill;

    private final Handler main = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final InterstitialAdListener notified = listener;
        main.post(new Runnable() {
            public void run() {
                if (noFill) {
                    notified.onError(InterstitialAd.this, new AdError());
                } else {
                    loaded = true;
                    notified.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    /** Shows the ad full screen: it is displayed, counts its impression, and the user closes it. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        final InterstitialAdListener notified = listener;
        main.post(new Runnable() {
            public void run() {
                notified.onInterstitialDisplayed(InterstitialAd.this);
                notified.onLoggingImpression(InterstitialAd.this);
                notified.onInterstitialDismissed(InterstitialAd.this);
            }
        });
    }

    /** Drops the ad: no callback that is still due arrives. */
    public void destroy() {
        main.removeCallbacksAndMessages(null);
    }
}

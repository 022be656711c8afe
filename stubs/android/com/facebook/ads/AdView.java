// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): only the members the app calls.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/** A banner: a line of text once loaded. */
public class AdView extends TextView implements Ad {
    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final AdListener notified = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                setText("Ad: " + placementId);
                if (notified != null) notified.onAdLoaded(AdView.this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}

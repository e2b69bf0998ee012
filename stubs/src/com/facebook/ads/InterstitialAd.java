// Stand-in for Facebook Audience Network: loaded after loadAd (unless its placement is in
// AdView.FAILING_PLACEMENTS); show() reports it displayed and then dismissed on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener adListener;
    private boolean loaded;
    public int shownCount;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        final boolean fails = AdView.FAILING_PLACEMENTS.contains(placementId);
        // This is set at once, so isAdLoaded is true before onAdLoaded arrives, unlike the real
        // SDK, which waits for the fetch.
        loaded = !fails;
        post(new Runnable() {
            @Override
            public void run() {
                if (fails) {
                    adListener.onError(InterstitialAd.this, new AdError(1001, "No fill"));
                } else {
                    adListener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        shownCount++;
        // No ad screen opens: displayed and dismissed follow back to back, where the real SDK
        // reports dismissal only when the user closes the ad.
        post(new Runnable() {
            @Override
            public void run() {
                adListener.onInterstitialDisplayed(InterstitialAd.this);
                adListener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }

    public void destroy() {
        loaded = false;
        adListener = null;
    }

    private void post(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    runnable.run();
                }
            }
        });
    }
}

// Stand-in for Facebook Audience Network: a banner is a plain placeholder with the word "Ad";
// loadAd reports loaded (or an error, for a placement in FAILING_PLACEMENTS) on the main looper.
// A test may add placement ids to FAILING_PLACEMENTS; interstitials read it too.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class AdView extends TextView implements Ad {
    public static final Set<String> FAILING_PLACEMENTS = new HashSet<>();

    private final String placementId;
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(59, 89, 152));
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        final boolean fails = FAILING_PLACEMENTS.contains(placementId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (fails) {
                    adListener.onError(AdView.this, new AdError(1001, "No fill"));
                } else {
                    adListener.onAdLoaded(AdView.this);
                }
            }
        });
    }
}

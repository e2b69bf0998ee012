// Stand-in for the Google Mobile Ads SDK's AdMob adapter (its class names the extras' network).
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationAdapter;

public class AdMobAdapter implements MediationAdapter {
}

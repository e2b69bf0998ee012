// Stand-in for the Google Mobile Ads SDK: keeps the app id. A test may add ad unit ids to
// FAILING_UNITS to make their loads fail.
package com.google.android.gms.ads;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class MobileAds {
    public static final Set<String> FAILING_UNITS = new HashSet<>();
    public static String applicationCode;

    public static void initialize(Context context, String applicationCode) {
        MobileAds.applicationCode = applicationCode;
    }
}

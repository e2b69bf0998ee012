// Stand-in for the Google Mobile Ads SDK: a request keeps what its builder was given.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    /**
     * The real AdRequest has no such public fields; here the builder's own set and map are handed
     * over.
     */
    public final Set<String> testDevices;
    public final Map<Class<? extends MediationAdapter>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        testDevices = builder.testDevices;
        networkExtras = builder.networkExtras;
    }

    public static final class Builder {
        private final Set<String> testDevices = new LinkedHashSet<>();
        private final Map<Class<? extends MediationAdapter>, Bundle> networkExtras = new HashMap<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<? extends MediationAdapter> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}

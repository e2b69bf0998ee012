// Stand-in for the Google Consent SDK: load() reports loaded, show() reports opened and then
// closed with the answer in userChoice (NON_PERSONALIZED, not ad-free, unless a test chose).
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    public static ConsentStatus userChoice = ConsentStatus.NON_PERSONALIZED;
    public static boolean userPrefersAdFree = false;

    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        listener = builder.listener;
    }

    public void load() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormLoaded();
            }
        });
    }

    /**
     * No dialog is shown: opened comes at once and closed follows with the static userChoice,
     * where the real form waits for the user.
     */
    public void show() {
        listener.onConsentFormOpened();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormClosed(userChoice, userPrefersAdFree);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private ConsentFormListener listener = new ConsentFormListener() {
        };

        public Builder(Context context, URL appPrivacyPolicyURL) {
            if (appPrivacyPolicyURL == null) {
                throw new IllegalArgumentException("Must provide valid app privacy policy url to create a ConsentForm");
            }
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * These option calls are ignored here; in the real SDK they set the choices the form
         * offers.
         */
        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}

/*
 * Keeps four banner views for the whole process, two from Google Mobile Ads and two from Facebook
 * Audience Network, and puts whichever has a loaded ad into a RelativeLayout the caller passes in.
 * onCreate builds the views. showBanner or loadBannerAds start a load on the primary Google view,
 * and setAdListeners wires a failover chain: each failure loads the next view in the order primary
 * Google, secondary Google, primary Facebook, secondary Facebook, then primary Google again. Each
 * view's Boolean tag records whether its last load succeeded, and showBanner and hasLoadedAd read
 * those tags in that same order. Every Google request is built from the current consent status,
 * and load requests and successful loads are time-stamped in SharedPreferences.
 */
package best.hd.uhd.football.wallpapers.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import best.hd.uhd.football.wallpapers.R;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdError;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The members below use the four views and prefs without null checks, so they rely on onCreate
 * having built them first.
 */
public class AdLoader extends MultiDexApplication {

    FirebaseAnalytics analytics;
    /**
     * Opened in onCreate; both timestamp savers write through it.
     */
    SharedPreferences prefs;
    /**
     * Last container given to showBanner, possibly null; the listeners use the container captured
     * in setAdListeners, not this field.
     */
    RelativeLayout bannerContainer;

    /**
     * Shared request, replaced by initAds, initMediatedAds, showBanner and loadBannerAds; the
     * failover handlers build local requests and leave this field alone.
     */
    AdRequest adRequest;
    /**
     * Applied to both Google views in onCreate, where it is set before any loadAd as AdView
     * requires.
     */
    com.google.android.gms.ads.AdSize adSize = com.google.android.gms.ads.AdSize.SMART_BANNER;

    /**
     * Facebook views get their placement ID and size in the constructor, so no setters are needed
     * before loadAd.
     */
    com.facebook.ads.AdView facebookBanner;
    com.facebook.ads.AdView facebookBannerSec;

    AdView googleListBanner;
    AdView googleBannerSec;


    /**
     * Formats the current time as two-digit day, abbreviated month name, four-digit year and
     * 24-hour time. The month name follows the device's default locale, so stored strings differ
     * between locales and must be parsed with a matching locale.
     */
    private String currentTimestamp() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Initializes the SDK and caches a request with no consent extras, whatever the consent
     * status; showBanner rebuilds from consent before it actually loads.
     */
    public void initAds() {
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, getString(R.string.google_app_id));
        adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
    }

    /**
     * Attaches the first banner that already holds an ad, or, if none does, starts a fresh load on
     * the primary Google view; either way the listeners are then reinstalled for this container.
     * Example: primary Google tag false, secondary Google tag true, so the secondary Google view
     * is added and no request is sent.
     */
    public void showBanner(RelativeLayout bannerContainer) {

        // Fills the field only when nothing has built a request yet; the reload branch rebuilds it
        // anyway, so this value matters only to later readers of the field.
        if (adRequest == null) {
            if (ConsentInformation.getInstance(getApplicationContext()).getConsentStatus() == ConsentStatus.PERSONALIZED) {
                adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
            } else {
                Bundle extras = createNonPersonalizedExtras();
                adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }
        }

        this.bannerContainer = bannerContainer;

        // A View can have only one parent, so every view is detached from any earlier screen's
        // container first; otherwise addView below would throw IllegalStateException.
        detachAdViews();

        // A null tag (never loaded) or false tag (last load failed) falls through to the next
        // view. A null container skips all four branches and goes straight to the reload.
        if (this.bannerContainer != null && googleListBanner.getTag() != null && googleListBanner.getTag() instanceof Boolean && ((boolean) googleListBanner.getTag())) {
            //google banner loaded ok
            this.bannerContainer.addView(googleListBanner);

        } else if (this.bannerContainer != null && googleBannerSec.getTag() != null && googleBannerSec.getTag() instanceof Boolean && ((boolean) googleBannerSec.getTag())) {
            //secondary google banner loaded ok
            this.bannerContainer.addView(googleBannerSec);

        } else if (this.bannerContainer != null && facebookBanner.getTag() != null && facebookBanner.getTag() instanceof Boolean && ((boolean) facebookBanner.getTag())) {
            //fb banner loaded ok
            this.bannerContainer.addView(facebookBanner);

        } else if (this.bannerContainer != null && facebookBannerSec.getTag() != null && facebookBannerSec.getTag() instanceof Boolean && ((boolean) facebookBannerSec.getTag())) {
            //sec fb banner loaded ok
            this.bannerContainer.addView(facebookBannerSec);

        } else {

            if (ConsentInformation.getInstance(getApplicationContext()).getConsentStatus() == ConsentStatus.PERSONALIZED) {
                adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
            } else {
                Bundle extras = createNonPersonalizedExtras();
                adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }

            // Only the primary Google view is loaded directly; the other three are reached only
            // through failure callbacks.
            googleListBanner.loadAd(adRequest);

            // Records when a load was requested, not when it succeeded; saveShownTimestamp records
            // success.
            saveReloadTimestamp();
        }

        // Runs even when an already loaded view was only re-attached, so later reloads and
        // failovers still target this container.
        setAdListeners(this.bannerContainer);
    }

    /**
     * Like initAds, but the request always carries the non-personalized flag, regardless of
     * consent.
     */
    public void initMediatedAds() {

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, getString(R.string.google_app_id));

        Bundle extras = createNonPersonalizedExtras();
        adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

    }

    /**
     * Installs one listener per view, each capturing the given container. Every success handler
     * detaches the other three views, adds its own view if it has no parent, stores the shown
     * timestamp and sets its tag true. Every failure handler sets its tag false and loads the next
     * view in the chain, giving that view a fresh listener. Calling this again replaces all four
     * listeners, so later loads go to the most recent container.
     */
    public void setAdListeners(RelativeLayout bannerContainer) {

        googleListBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // Detaching the other three first leaves at most one of the four banners attached
                // when a success arrives from another network.
                if (googleBannerSec.getParent()!= null) ((ViewGroup) googleBannerSec.getParent()).removeView(googleBannerSec);
                if (facebookBanner.getParent()!= null) ((ViewGroup) facebookBanner.getParent()).removeView(facebookBanner);
                if (facebookBannerSec.getParent()!= null) ((ViewGroup) facebookBannerSec.getParent()).removeView(facebookBannerSec);

                // The parent check avoids adding the view twice when onAdLoaded fires again for a
                // view already in place; with a null container the ad stays loaded but detached,
                // and showBanner can attach it later through its tag.
                if (bannerContainer != null && googleListBanner.getParent() == null) bannerContainer.addView(googleListBanner);

                saveShownTimestamp();

                // Other views' tags are left unchanged, so more than one can read true; showBanner
                // and hasLoadedAd then take the first in priority order.
                googleListBanner.setTag(true);

            }

            @Override
            public void onAdFailedToLoad(int i) {

                // Cleared first so showBanner and hasLoadedAd stop offering this view while the
                // fallback loads.
                googleListBanner.setTag(false);

                // Built from consent at failure time, so a consent change since the first load
                // applies to the fallback.
                AdRequest adRequest;

                if (ConsentInformation.getInstance(getApplicationContext()).getConsentStatus() == ConsentStatus.PERSONALIZED) {
                    adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
                } else {
                    Bundle extras = createNonPersonalizedExtras();
                    adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                }

                googleBannerSec.loadAd(adRequest);
                // This nested listener replaces the one installed for the same view further down;
                // both run the same chain, so whichever was set last receives the callbacks.
                googleBannerSec.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        if (googleListBanner.getParent()!= null) ((ViewGroup) googleListBanner.getParent()).removeView(googleListBanner);
                        if (facebookBanner.getParent()!= null) ((ViewGroup) facebookBanner.getParent()).removeView(facebookBanner);
                        if (facebookBannerSec.getParent()!= null) ((ViewGroup) facebookBannerSec.getParent()).removeView(facebookBannerSec);

                        if (bannerContainer != null && googleBannerSec.getParent() == null) bannerContainer.addView(googleBannerSec);

                        saveShownTimestamp();

                        googleBannerSec.setTag(true);


                    }

                    @Override
                    public void onAdFailedToLoad(int i) {

                        googleBannerSec.setTag(false);

                        // Facebook loadAd takes no request, so the consent extras apply only to
                        // the Google loads in the chain.
                        facebookBanner.loadAd();
                        facebookBanner.setAdListener(new com.facebook.ads.AbstractAdListener() {
                            @Override
                            public void onAdLoaded(com.facebook.ads.Ad ad) {
                                super.onAdLoaded(ad);

                                if (googleListBanner.getParent()!= null) ((ViewGroup) googleListBanner.getParent()).removeView(googleListBanner);
                                if (googleBannerSec.getParent()!= null) ((ViewGroup) googleBannerSec.getParent()).removeView(googleBannerSec);
                                if (facebookBannerSec.getParent()!= null) ((ViewGroup) facebookBannerSec.getParent()).removeView(facebookBannerSec);

                                if (bannerContainer != null && facebookBanner.getParent() == null) bannerContainer.addView(facebookBanner);

                                saveShownTimestamp();

                                facebookBanner.setTag(true);


                            }

                            @Override
                            public void onError(com.facebook.ads.Ad ad, AdError adError) {

                                facebookBanner.setTag(false);

                                // Primary Facebook failed, so the last view in the chain is tried
                                // next.
                                facebookBannerSec.loadAd();
                                facebookBannerSec.setAdListener(new com.facebook.ads.AbstractAdListener() {
                                    @Override
                                    public void onAdLoaded(com.facebook.ads.Ad ad) {
                                        super.onAdLoaded(ad);

                                        // In the secondary Facebook success handlers the tag is
                                        // set before detaching the others, unlike the other three
                                        // views; nothing reads tags in between, so the result is
                                        // the same.
                                        facebookBannerSec.setTag(true);

                                        if (googleListBanner.getParent()!= null) ((ViewGroup) googleListBanner.getParent()).removeView(googleListBanner);
                                        if (googleBannerSec.getParent()!= null) ((ViewGroup) googleBannerSec.getParent()).removeView(googleBannerSec);
                                        if (facebookBanner.getParent()!= null) ((ViewGroup) facebookBanner.getParent()).removeView(facebookBanner);

                                        if (bannerContainer != null && facebookBannerSec.getParent() == null) bannerContainer.addView(facebookBannerSec);

                                        saveShownTimestamp();

                                    }

                                    @Override
                                    public void onError(com.facebook.ads.Ad ad, AdError adError) {

                                        // Every view has now failed once, so the primary Google
                                        // view is loaded again with a fresh consent-based request
                                        // and the chain starts over from the top.
                                        AdRequest adRequest;

                                        if (ConsentInformation.getInstance(getApplicationContext()).getConsentStatus() == ConsentStatus.PERSONALIZED) {
                                            adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
                                        } else {
                                            Bundle extras = createNonPersonalizedExtras();
                                            adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                                        }

                                        googleListBanner.loadAd(adRequest);

                                        // The new primary Google load reports to whatever listener
                                        // that view holds when its callback arrives.
                                        facebookBannerSec.setTag(false);

                                    }
                                });

                            }
                        });


                    }
                });
            }
        });

        // Top-level listener for the secondary Google view, with the same success and failure
        // steps as its nested copy above.
        googleBannerSec.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                if (googleListBanner.getParent()!= null) ((ViewGroup) googleListBanner.getParent()).removeView(googleListBanner);
                if (facebookBanner.getParent()!= null) ((ViewGroup) facebookBanner.getParent()).removeView(facebookBanner);
                if (facebookBannerSec.getParent()!= null) ((ViewGroup) facebookBannerSec.getParent()).removeView(facebookBannerSec);

                if (bannerContainer != null && googleBannerSec.getParent() == null) bannerContainer.addView(googleBannerSec);

                saveShownTimestamp();

                googleBannerSec.setTag(true);


            }

            @Override
            public void onAdFailedToLoad(int i) {

                googleBannerSec.setTag(false);

                // Moves to the primary Facebook view, replacing any listener it held with this
                // chain's copy.
                facebookBanner.loadAd();
                facebookBanner.setAdListener(new com.facebook.ads.AbstractAdListener() {
                    @Override
                    public void onAdLoaded(com.facebook.ads.Ad ad) {
                        super.onAdLoaded(ad);

                        if (googleListBanner.getParent()!= null) ((ViewGroup) googleListBanner.getParent()).removeView(googleListBanner);
                        if (googleBannerSec.getParent()!= null) ((ViewGroup) googleBannerSec.getParent()).removeView(googleBannerSec);
                        if (facebookBannerSec.getParent()!= null) ((ViewGroup) facebookBannerSec.getParent()).removeView(facebookBannerSec);

                        if (bannerContainer != null && facebookBanner.getParent() == null) bannerContainer.addView(facebookBanner);

                        saveShownTimestamp();

                        facebookBanner.setTag(true);


                    }

                    @Override
                    public void onError(com.facebook.ads.Ad ad, AdError adError) {

                        facebookBanner.setTag(false);

                        // Last fallback before the chain returns to the primary Google view.
                        facebookBannerSec.loadAd();
                        facebookBannerSec.setAdListener(new com.facebook.ads.AbstractAdListener() {
                            @Override
                            public void onAdLoaded(com.facebook.ads.Ad ad) {
                                super.onAdLoaded(ad);

                                facebookBannerSec.setTag(true);

                                if (googleListBanner.getParent()!= null) ((ViewGroup) googleListBanner.getParent()).removeView(googleListBanner);
                                if (googleBannerSec.getParent()!= null) ((ViewGroup) googleBannerSec.getParent()).removeView(googleBannerSec);
                                if (facebookBanner.getParent()!= null) ((ViewGroup) facebookBanner.getParent()).removeView(facebookBanner);

                                if (bannerContainer != null && facebookBannerSec.getParent() == null) bannerContainer.addView(facebookBannerSec);

                                saveShownTimestamp();

                            }

                            @Override
                            public void onError(com.facebook.ads.Ad ad, AdError adError) {

                                AdRequest adRequest;

                                if (ConsentInformation.getInstance(getApplicationContext()).getConsentStatus() == ConsentStatus.PERSONALIZED) {
                                    adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
                                } else {
                                    Bundle extras = createNonPersonalizedExtras();
                                    adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                                }

                                // Restarts the chain at the primary Google view.
                                googleListBanner.loadAd(adRequest);

                                facebookBannerSec.setTag(false);

                            }
                        });

                    }
                });

            }
        });

        // Top-level listener for the primary Facebook view; its failure path goes to the secondary
        // Facebook view and then back to primary Google.
        facebookBanner.setAdListener(new com.facebook.ads.AbstractAdListener() {
            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                super.onAdLoaded(ad);

                if (googleListBanner.getParent()!= null) ((ViewGroup) googleListBanner.getParent()).removeView(googleListBanner);
                if (googleBannerSec.getParent()!= null) ((ViewGroup) googleBannerSec.getParent()).removeView(googleBannerSec);
                if (facebookBannerSec.getParent()!= null) ((ViewGroup) facebookBannerSec.getParent()).removeView(facebookBannerSec);

                if (bannerContainer != null && facebookBanner.getParent() == null) bannerContainer.addView(facebookBanner);

                saveShownTimestamp();

                facebookBanner.setTag(true);


            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {

                facebookBanner.setTag(false);

                // Loads the secondary Facebook view before giving it its listener, as in the
                // nested copies above.
                facebookBannerSec.loadAd();
                facebookBannerSec.setAdListener(new com.facebook.ads.AbstractAdListener() {
                    @Override
                    public void onAdLoaded(com.facebook.ads.Ad ad) {
                        super.onAdLoaded(ad);

                        facebookBannerSec.setTag(true);

                        if (googleListBanner.getParent()!= null) ((ViewGroup) googleListBanner.getParent()).removeView(googleListBanner);
                        if (googleBannerSec.getParent()!= null) ((ViewGroup) googleBannerSec.getParent()).removeView(googleBannerSec);
                        if (facebookBanner.getParent()!= null) ((ViewGroup) facebookBanner.getParent()).removeView(facebookBanner);

                        if (bannerContainer != null && facebookBannerSec.getParent() == null) bannerContainer.addView(facebookBannerSec);

                        saveShownTimestamp();

                    }

                    @Override
                    public void onError(com.facebook.ads.Ad ad, AdError adError) {

                        AdRequest adRequest;

                        if (ConsentInformation.getInstance(getApplicationContext()).getConsentStatus() == ConsentStatus.PERSONALIZED) {
                            adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
                        } else {
                            Bundle extras = createNonPersonalizedExtras();
                            adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                        }

                        googleListBanner.loadAd(adRequest);

                        facebookBannerSec.setTag(false);

                    }
                });
            }
        });

        // Top-level listener for the secondary Facebook view, the end of the chain.
        facebookBannerSec.setAdListener(new com.facebook.ads.AbstractAdListener() {
            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                super.onAdLoaded(ad);

                facebookBannerSec.setTag(true);

                if (googleListBanner.getParent()!= null) ((ViewGroup) googleListBanner.getParent()).removeView(googleListBanner);
                if (googleBannerSec.getParent()!= null) ((ViewGroup) googleBannerSec.getParent()).removeView(googleBannerSec);
                if (facebookBanner.getParent()!= null) ((ViewGroup) facebookBanner.getParent()).removeView(facebookBanner);

                if (bannerContainer != null && facebookBannerSec.getParent() == null) bannerContainer.addView(facebookBannerSec);

                saveShownTimestamp();

            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {

                AdRequest adRequest;

                if (ConsentInformation.getInstance(getApplicationContext()).getConsentStatus() == ConsentStatus.PERSONALIZED) {
                    adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
                } else {
                    Bundle extras = createNonPersonalizedExtras();
                    adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                }

                // Restarts the chain at the primary Google view with a request built from current
                // consent.
                googleListBanner.loadAd(adRequest);

                facebookBannerSec.setTag(false);

            }
        });
    }

    /**
     * Extras for the AdMob adapter, which reads "npa" set to "1" as a request for non-personalized
     * ads. A new Bundle is built each call, so callers never share one.
     */
    public Bundle createNonPersonalizedExtras() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    /**
     * Forces a new load on the primary Google view even if some view already holds an ad, unlike
     * showBanner. It neither detaches the current views nor sets the bannerContainer field; the
     * new container reaches only the listeners.
     */
    public void loadBannerAds(final RelativeLayout bannerContainer) {

        // The request is rebuilt from the current consent status, as in showBanner, so a consent
        // change made after the cached one was built applies to this load.
        if (ConsentInformation.getInstance(getApplicationContext()).getConsentStatus() == ConsentStatus.PERSONALIZED) {
            adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        } else {
            Bundle extras = createNonPersonalizedExtras();
            adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }

        googleListBanner.loadAd(adRequest);

        // Stamps the request time just as showBanner does when it reloads.
        saveReloadTimestamp();

        setAdListeners(bannerContainer);
    }

    /**
     * Removes each view from whatever parent it has, possibly another screen's container, and
     * keeps tags and loaded ads so showBanner can re-attach them.
     */
    public void detachAdViews() {

        if (googleListBanner.getParent()!=null) ((ViewGroup) googleListBanner.getParent()).removeView(googleListBanner);
        if (googleBannerSec.getParent()!=null) ((ViewGroup) googleBannerSec.getParent()).removeView(googleBannerSec);
        if (facebookBanner.getParent()!=null) ((ViewGroup) facebookBanner.getParent()).removeView(facebookBanner);
        if (facebookBannerSec.getParent()!=null) ((ViewGroup) facebookBannerSec.getParent()).removeView(facebookBannerSec);
    }

    /**
     * Removes every child of the layout, not only the banners, and leaves tags unchanged, so
     * showBanner still treats detached views as loaded.
     */
    public void clearLayout(RelativeLayout adLayout) {

        if (adLayout != null) adLayout.removeAllViews();
    }

    /**
     * True when any tag is Boolean true, checked in showBanner's priority order. It reports the
     * last load result per view, so a view that loaded once and was never reloaded still counts.
     */
    public boolean hasLoadedAd() {

        // The instanceof test guards the unboxing cast against a tag of another type.
        if (googleListBanner.getTag() != null && googleListBanner.getTag() instanceof Boolean && ((boolean) googleListBanner.getTag())) {
            return true;
        } else if (googleBannerSec.getTag() != null && googleBannerSec.getTag() instanceof Boolean && ((boolean) googleBannerSec.getTag())) {
            return true;
        } else if (facebookBanner.getTag() != null && facebookBanner.getTag() instanceof Boolean && ((boolean) facebookBanner.getTag())) {
            return true;
        } else
            return facebookBannerSec.getTag() != null && facebookBannerSec.getTag() instanceof Boolean && ((boolean) facebookBannerSec.getTag());

    }

    /**
     * Called from every success handler; the key holds the time of the latest successful load from
     * any network and is overwritten each time. apply updates the in-memory value at once and
     * writes to disk in the background.
     */
    public void saveShownTimestamp() {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SAVEDDATENTIME", currentTimestamp());
        editor.apply();

    }

    /**
     * Called only when showBanner or loadBannerAds requests a primary Google load; the reloads
     * inside the failover handlers do not update this key.
     */
    public void saveReloadTimestamp() {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ADRELOADEDDATENTIME", currentTimestamp());
        editor.apply();

    }

    /**
     * Builds prefs and all four views that every other method here dereferences.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        analytics = FirebaseAnalytics.getInstance(this);

        prefs = this.getSharedPreferences(getString(R.string.pref_label), Context.MODE_PRIVATE);

        // initAds and initMediatedAds repeat this call with the same app ID.
        MobileAds.initialize(this, getString(R.string.google_app_id));

        facebookBanner = new com.facebook.ads.AdView(this, getString(R.string.facebook_banner), AdSize.BANNER_HEIGHT_50);
        facebookBannerSec = new com.facebook.ads.AdView(this, getString(R.string.facebook_banner_sec), AdSize.BANNER_HEIGHT_50);

        // Google views take their size and ad unit ID through the setters below and need both
        // before their first loadAd.
        googleListBanner = new AdView(this);
        googleBannerSec = new AdView(this);

        googleListBanner.setAdSize(adSize);
        googleListBanner.setAdUnitId(getString(R.string.google_list_banner));

        googleBannerSec.setAdSize(adSize);
        googleBannerSec.setAdUnitId(getString(R.string.google_banner_sec));
    }

}

/*
 * Checks the ad handling run by the AdLoader application: banner polling and placement, fallback
 * across Google and Facebook units, the timing gates on loading, and how the stored consent status
 * shapes each AdRequest. Time is driven by idleFor, which advances the main looper's clock so
 * scheduled polling runs without real waiting. Failures are set up by listing unit or placement
 * ids in static sets, and consent through ConsentInformation and ConsentForm.userChoice. reset
 * clears all of these after each test, because they outlive the test instance.
 */
package best.hd.uhd.football.wallpapers.application;

import static best.hd.uhd.football.wallpapers.TestSupport.backend;
import static best.hd.uhd.football.wallpapers.TestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.TestSupport;
import best.hd.uhd.football.wallpapers.activities.ImageDisplayActivity;
import best.hd.uhd.football.wallpapers.fragments.GalleryFragment;
import best.hd.uhd.football.wallpapers.activities.CatGridViewActivity;
import best.hd.uhd.football.wallpapers.activities.MainActivity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Banners, the interstitial schedule and consent, on the ad stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * JUnit creates a fresh instance for each test, but the application object it fetches here is
     * the one the activities use, so its banner and request fields can be read directly.
     */
    final AdLoader adLoader = (AdLoader) RuntimeEnvironment.getApplication();
    final ConsentInformation consent = ConsentInformation.getInstance(adLoader);

    @After
    public void reset() {
        MobileAds.FAILING_UNITS.clear();
        com.facebook.ads.AdView.FAILING_PLACEMENTS.clear();
        // Puts the form's answer back to NON_PERSONALIZED, which the consent tests rely on when
        // they do not set it.
        ConsentForm.userChoice = ConsentStatus.NON_PERSONALIZED;
    }

    SharedPreferences prefs() {
        // The file name comes from the same string resource, pref_label, as the time stamps are
        // stored under.
        return adLoader.getSharedPreferences(adLoader.getString(R.string.pref_label), Context.MODE_PRIVATE);
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static RelativeLayout container(android.app.Activity activity) {
        return activity.findViewById(R.id.adViewContainer);
    }

    static boolean nonPersonalized(AdRequest request) {
        // An npa value of "1" in the AdMobAdapter extras marks a non-personalized request. With no
        // extras at all, the check returns false.
        Bundle extras = request.networkExtras.get(AdMobAdapter.class);
        return extras != null && "1".equals(extras.getString("npa"));
    }

    @Test
    public void pollingLoadsTheBannerIntoEachScreenAndPauseClearsIt() throws Exception {
        backend();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Right after start, no banner has been placed yet.
        assertEquals(0, container(main.get()).getChildCount());
        idleFor(20);
        // After 20 s of polling, the shared googleListBanner view sits in the main screen's
        // container.
        assertSame(adLoader.googleListBanner, container(main.get()).getChildAt(0));

        main.get().findViewById(R.id.options_disclaimer).performClick();
        main.pause();
        // Pausing removes the banner from main. A view can have only one parent, so this frees it
        // for the grid.
        assertEquals(0, container(main.get()).getChildCount());
        CatGridViewActivity grid = follow(main.get());
        // The banner is already loaded, so 2 s of polling is enough to move it into the grid and
        // later into the pager.
        idleFor(2);
        assertSame(adLoader.googleListBanner, container(grid).getChildAt(0));

        final RecyclerView gallery = TestSupport.fragment(main.get(), GalleryFragment.class).getView().findViewById(R.id.recycler_view);
        TestSupport.waitUntil("the gallery", () -> gallery.getChildCount() > 0);
        gallery.getChildAt(0).performClick();
        ImageDisplayActivity pager = follow(main.get());
        idleFor(2);
        assertSame(adLoader.googleListBanner, container(pager).getChildAt(0));
    }

    @Test
    public void eachScreenPollsOnceASecondSoItsFirstBannerLoadsAtTheSixteenthTick() throws Exception {
        backend();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(12);
        // 12 s on main alone loads nothing yet.
        assertFalse(adLoader.hasLoadedAd());

        final RecyclerView gallery = TestSupport.fragment(main.get(), GalleryFragment.class).getView().findViewById(R.id.recycler_view);
        TestSupport.waitUntil("the gallery", () -> gallery.getChildCount() > 0);
        main.get().findViewById(R.id.options_disclaimer).performClick();
        main.pause();
        CatGridViewActivity grid = follow(main.get());
        gallery.getChildAt(0).performClick();
        ImageDisplayActivity pager = follow(main.get());
        idleFor(12);
        // By now 24 s have passed, 12 of them with the grid and pager live, and still nothing has
        // loaded.
        assertFalse(adLoader.hasLoadedAd());
        idleFor(8);
        // 8 s later one banner exists. It sits in just one of the two containers, so the counts
        // add up to 1.
        assertEquals(1, container(grid).getChildCount() + container(pager).getChildCount());
    }

    @Test
    public void aFailingBannerFallsBackToTheSecondary() throws Exception {
        backend();
        // The primary Google unit fails, so the secondary Google view is placed and the failed
        // view is tagged FALSE.
        MobileAds.FAILING_UNITS.add(adLoader.getString(R.string.google_list_banner));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(20);
        assertSame(adLoader.googleBannerSec, container(main).getChildAt(0));
        assertEquals(Boolean.FALSE, adLoader.googleListBanner.getTag());
    }

    @Test
    public void whenBothGoogleBannersAndFacebooksFirstFailFacebooksSecondIsShown() throws Exception {
        backend();
        MobileAds.FAILING_UNITS.add(adLoader.getString(R.string.google_list_banner));
        MobileAds.FAILING_UNITS.add(adLoader.getString(R.string.google_banner_sec));
        // Both Google units and the first Facebook placement fail, leaving facebookBannerSec as
        // the one shown.
        com.facebook.ads.AdView.FAILING_PLACEMENTS.add(adLoader.getString(R.string.facebook_banner));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(20);
        assertSame(adLoader.facebookBannerSec, container(main).getChildAt(0));
        assertEquals(Boolean.FALSE, adLoader.facebookBanner.getTag());
    }

    @Test
    public void theLoadWaitsFor45SecondsSinceShownAnd15SinceReload() throws Exception {
        backend();
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        long now = System.currentTimeMillis();
        // The times are stored as formatted strings to the second. Here SAVEDDATENTIME is 40 s
        // old, under 45, so no load happens even though the reload stamp is 60 s old.
        prefs().edit().putString("SAVEDDATENTIME", format.format(new Date(now - 40000)))
                .putString("ADRELOADEDDATENTIME", format.format(new Date(now - 60000))).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(adLoader.hasLoadedAd());

        prefs().edit().putString("SAVEDDATENTIME", format.format(new Date(now - 60000)))
                .putString("ADRELOADEDDATENTIME", format.format(new Date(now - 10000))).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(adLoader.hasLoadedAd());

        // The reload stamp moves to 20 s old while SAVEDDATENTIME stays at 60 s, so both gates
        // pass and the load happens on start.
        prefs().edit().putString("ADRELOADEDDATENTIME", format.format(new Date(now - 20000))).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(adLoader.hasLoadedAd());
    }

    @Test
    public void theStoredConsentSwitchesTheRequests() throws Exception {
        backend();
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        Robolectric.buildActivity(MainActivity.class).setup();
        // PERSONALIZED consent builds a request without the npa flag.
        assertFalse(nonPersonalized(adLoader.adRequest));
        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        // Switching to UNKNOWN and polling for a load rebuilds the request, which now carries npa.
        idleFor(20);
        assertTrue(adLoader.hasLoadedAd());
        assertTrue(nonPersonalized(adLoader.adRequest));

        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(nonPersonalized(adLoader.adRequest));
    }

    @Test
    public void unknownConsentIsPersonalizedOutsideTheEeaAndAskedInside() throws Exception {
        backend();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With inEea not set, the first start leaves the status PERSONALIZED.
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());

        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        consent.inEea = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        // Inside the EEA the form is asked. reset leaves its answer at NON_PERSONALIZED, so that
        // status is stored and the request carries npa.
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());
        assertTrue(nonPersonalized(adLoader.adRequest));

        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        ConsentForm.userChoice = ConsentStatus.PERSONALIZED;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
        // A PERSONALIZED answer stores that status, and the request has no AdMobAdapter extras at
        // all.
        assertNull(adLoader.adRequest.networkExtras.get(AdMobAdapter.class));
    }
}

/*
 * Drives real activity lifecycles under Robolectric to check how the INTERSTITIALAD counter in the
 * app's shared preferences moves when a counted action runs, and when that action first shows an
 * interstitial. Each test seeds the counter, fires a back press or a zoom tap, then reads the ad's
 * shownCount and the stored counter. When an ad is shown, the action itself only completes after
 * the main looper is idled. MobileAds.FAILING_UNITS is static and shared across tests, so reset
 * empties it after each one.
 */
package best.hd.uhd.football.wallpapers.activities;

import static best.hd.uhd.football.wallpapers.TestSupport.backend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import best.hd.uhd.football.wallpapers.R;

import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The interstitial schedule: every counted action raises INTERSTITIALAD, listed counts show an ad first. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialScheduleTest {

    @After
    public void reset() {
        // The set is static, so unit ids added by one test would otherwise make later tests' loads
        // fail too.
        MobileAds.FAILING_UNITS.clear();
    }

    static SharedPreferences prefs() {
        // The file name has to match the one the activities read, or the seeded counter would
        // never reach them.
        return RuntimeEnvironment.getApplication().getSharedPreferences("best.hd.uhd.football.wallpapers.PREFERENCES", Context.MODE_PRIVATE);
    }

    static CatGridViewActivity gridWithCount(int count) {
        // apply() updates the in-memory preferences at once, so the activity built on the next
        // line already sees this count.
        prefs().edit().putInt("INTERSTITIALAD", count).apply();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatGridViewActivity.class).putExtra("CAT", "disclaimer");
        // setup() runs create, start and resume, so the activity is live before the press.
        return Robolectric.buildActivity(CatGridViewActivity.class, intent).setup().get();
    }

    @Test
    public void aCountedActionShowsALoadedInterstitialFirstWhenItsCountIsListed() {
        CatGridViewActivity listed = gridWithCount(2);
        // Count 2 is listed: the press shows the interstitial, stores 3, and holds the finish back
        // until the looper runs the close.
        listed.onBackPressed();
        assertEquals(1, listed.googleInterstitial.shownCount);
        assertEquals(3, prefs().getInt("INTERSTITIALAD", 0));
        assertFalse(listed.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listed.isFinishing());

        // Count 3 is unlisted: the press finishes at once, shows nothing and still stores 4.
        CatGridViewActivity unlisted = gridWithCount(3);
        unlisted.onBackPressed();
        assertTrue(unlisted.isFinishing());
        assertEquals(0, unlisted.googleInterstitial.shownCount);
        assertEquals(4, prefs().getInt("INTERSTITIALAD", 0));

        // 199 is the top of the cycle: one press stores 0, not 200.
        CatGridViewActivity wrapping = gridWithCount(199);
        wrapping.onBackPressed();
        assertTrue(wrapping.isFinishing());
        assertEquals(0, prefs().getInt("INTERSTITIALAD", -1));
    }

    @Test
    public void whenTheGoogleInterstitialsFailFacebooksIsShown() {
        // Both Google interstitial units fail here, so at listed count 7 the Facebook interstitial
        // is the one shown.
        MobileAds.FAILING_UNITS.add(RuntimeEnvironment.getApplication().getString(R.string.google_interstitial));
        MobileAds.FAILING_UNITS.add(RuntimeEnvironment.getApplication().getString(R.string.google_interstitial_sec));
        CatGridViewActivity activity = gridWithCount(7);
        activity.onBackPressed();
        assertEquals(1, activity.facebookInterstitial.shownCount);
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePagersZoomOpensOnlyAfterTheListedInterstitialCloses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Count 7 is seeded only after MainActivity is set up, so the pager opened next reads it.
        prefs().edit().putInt("INTERSTITIALAD", 7).apply();
        ImageDisplayActivity pager = ImageDisplayActivityTest.open(main, "1002");
        pager.findViewById(R.id.floating_pinch_n_zoom).performClick();
        assertEquals(1, pager.interstitialAd.shownCount);
        // peek does not consume the queue, so the later getNextStartedActivity still sees the zoom
        // intent once the looper has run.
        assertEquals(null, shadowOf(pager).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PinchZoomActivity.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
    }
}

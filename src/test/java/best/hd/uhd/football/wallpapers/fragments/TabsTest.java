/*
 * Robolectric tests for the three tabs of the main screen. Before each test, launch starts the
 * backend and a fresh MainActivity. Tests find each tab's fragment with TestSupport.fragment, wait
 * on its loading flag and lists, and compare what it shows with the backend's answer by album id.
 * showTab taps a tab as a user would, and failThenRetry runs a load with the backend down, then
 * taps the Snackbar's Retry.
 */
package best.hd.uhd.football.wallpapers.fragments;

import static best.hd.uhd.football.wallpapers.TestSupport.backend;
import static best.hd.uhd.football.wallpapers.TestSupport.findText;
import static best.hd.uhd.football.wallpapers.TestSupport.fragment;
import static best.hd.uhd.football.wallpapers.TestSupport.ids;
import static best.hd.uhd.football.wallpapers.TestSupport.pull;
import static best.hd.uhd.football.wallpapers.TestSupport.selectMenuItem;
import static best.hd.uhd.football.wallpapers.TestSupport.sorted;
import static best.hd.uhd.football.wallpapers.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.TestSupport;
import best.hd.uhd.football.wallpapers.activities.CatGridViewActivity;
import best.hd.uhd.football.wallpapers.activities.MainActivity;
import best.hd.uhd.football.wallpapers.models.Category;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** The three tabs of the main screen against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Set by launch; the empty-answer test replaces it with an activity started against the empty
     * server.
     */
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        backend();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the tab at position, as its user does. */
    void showTab(int position) {
        ((SmartTabLayout) activity.findViewById(R.id.viewpagertab)).getTabAt(position).performClick();
    }

    @Test
    public void categoriesTabListsTheBackendsCategoriesAndATapOpensTheGridTheAppOrItsStorePage() throws Exception {
        // Waiting for 4 child views ensures every tile is laid out, so getChildAt(i) matches list
        // position i.
        final CategoryFragment tab = fragment(activity, CategoryFragment.class);
        waitUntil("category tiles", () -> tab.recyclerView.getChildCount() == 4);
        List<String> names = new ArrayList<>();
        for (Category category : tab.categories) {
            names.add(category.getName());
        }
        assertEquals(Arrays.asList("Legends", "Clubs", "Stadiums", "Cricket Wallpapers"), names);

        // Tile 1, "Clubs", opens the grid with the key "clubs" and the title "Clubs".
        tab.recyclerView.getChildAt(1).performClick();
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatGridViewActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals("clubs", grid.getStringExtra("CAT"));
        assertEquals("Clubs", grid.getStringExtra("TITLE"));

        // Tile 3, "Cricket Wallpapers", opens the store page while no such package is installed.
        tab.recyclerView.getChildAt(3).performClick();
        assertEquals("market://details?id=best.hd.uhd.cricket.wallpapers", shadowOf(activity).getNextStartedActivity().getDataString());
        ComponentName cricket = new ComponentName("best.hd.uhd.cricket.wallpapers", "best.hd.uhd.cricket.wallpapers.Main");
        // After a launcher activity is registered for that package, the same tap starts it
        // directly instead.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cricket);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cricket, launcher);
        tab.recyclerView.getChildAt(3).performClick();
        assertEquals(cricket, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void galleryShowsTheBackendsWallpapersAndReloadAndPullFetchThemAgain() throws Exception {
        final GalleryFragment tab = fragment(activity, GalleryFragment.class);
        waitUntil("the gallery", () -> !tab.loading && !tab.albums.isEmpty());
        // Compared after sorting, so only the set of ids matters here, not the order.
        assertEquals(sorted(ids(backend().albums(null, "latest"))), sorted(ids(tab.albums)));
        try {
            // "1025" is uploaded so that the reload must return a list the first load did not
            // have.
            backend().upload("1025", "legends", "no");
            selectMenuItem(activity, R.id.options_reload);
            waitUntil("the reload", () -> !tab.loading);
            assertEquals(sorted(ids(backend().albums(null, "latest"))), sorted(ids(tab.albums)));
            assertTrue(ids(tab.albums).contains("1025"));

            backend().takeDown("1025");
            // The pull is a swipe-to-refresh, which must fetch again after "1025" is taken down.
            pull(tab.recyclerView);
            waitUntil("the refresh", () -> !tab.loading);
            assertEquals(sorted(ids(backend().albums(null, "latest"))), sorted(ids(tab.albums)));
            assertFalse(ids(tab.albums).contains("1025"));
        } finally {
            // Taken down again in finally so that later tests see the original set even if an
            // assertion fails.
            backend().takeDown("1025");
        }
    }

    @Test
    public void trendingStartsOnOneOfFourOrdersAndItsMenuSortsByEachOfItsOrders() throws Exception {
        showTab(2);
        final TrendingFragment tab = fragment(activity, TrendingFragment.class);
        waitUntil("trending", () -> !tab.loading && !tab.albums.isEmpty());
        // Maps each label the tab may start with to the backend's key for that order.
        Map<String, String> startKeys = Map.of("Todays Hit", "todays", "Weekly Hit", "weekly", "Most Favorited", "favorites", "Most Downloaded", "downloads");
        String label = tab.sortNameView.getText().toString();
        assertTrue(label, startKeys.containsKey(label));
        // Compared unsorted, so the tab must keep the backend's order.
        assertEquals(ids(backend().albums(null, startKeys.get(label))), ids(tab.albums));

        // Each row holds a menu item id, the backend order key, and the label expected afterwards.
        // The last row, reload, must keep the yearly order and label.
        Object[][] orders = {{R.id.most_viewed, "views", "Most Viewed"}, {R.id.latest_old, "latest", "RECENT"},
                {R.id.old_latest, "old", "OLDEST"}, {R.id.most_favorite, "favorites", "Most Favorited"},
                {R.id.most_download, "downloads", "Most Downloaded"}, {R.id.todays_hit, "todays", "Todays Hit"},
                {R.id.weekly_hit, "weekly", "Weekly Hit"}, {R.id.monthly_hit, "monthly", "Monthly Hit"},
                {R.id.sixmonths_hit, "6months", "Six Months Hit"}, {R.id.yearly_hit, "yearly", "Yearly Hit"},
                {R.id.options_reload, "yearly", "Yearly Hit"}};
        for (Object[] order : orders) {
            selectMenuItem(activity, (int) order[0]);
            waitUntil(order[1] + " order", () -> !tab.loading);
            assertEquals((String) order[1], ids(backend().albums(null, (String) order[1])), ids(tab.albums));
            assertEquals(order[2], tab.sortNameView.getText().toString());
        }
    }

    @Test
    public void anEmptyAnswerEndsEachTabsLoadSoAReloadFetchesAgain() throws Exception {
        TestSupport.stopBackend();
        // An empty temporary file is served on port 8080 after the usual backend is stopped, so
        // every request gets an empty answer.
        BackendServer empty = new BackendServer(Files.createTempFile("empty", ".txt")).start(8080);
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitUntil("the empty answers", () -> !fragment(activity, CategoryFragment.class).loading
                    && !fragment(activity, GalleryFragment.class).loading && !fragment(activity, TrendingFragment.class).loading);
        } finally {
            // Stopped and replaced in finally so that a timeout does not leave the empty server
            // running.
            empty.stop();
            backend();
        }
        // Reloading each tab and then seeing its list filled shows that the empty answer ended the
        // earlier load, rather than leaving it marked as loading.
        for (int tab = 0; tab < 3; tab++) {
            showTab(tab);
            selectMenuItem(activity, R.id.options_reload);
        }
        waitUntil("the lists", () -> fragment(activity, CategoryFragment.class).categories.size() == 4
                && !fragment(activity, GalleryFragment.class).albums.isEmpty() && !fragment(activity, TrendingFragment.class).albums.isEmpty());
    }

    @Test
    public void aTabsViewMadeAgainShowsEachRowOnce() throws Exception {
        final CategoryFragment categories = fragment(activity, CategoryFragment.class);
        final GalleryFragment gallery = fragment(activity, GalleryFragment.class);
        final TrendingFragment trending = fragment(activity, TrendingFragment.class);
        Callable<Boolean> loaded = () -> !categories.loading && !gallery.loading && !trending.loading;
        waitUntil("the tabs", loaded);
        FragmentManager fragments = activity.getSupportFragmentManager();
        for (Fragment tab : new Fragment[]{categories, gallery, trending}) {
            // commitNow detaches and attaches synchronously, so each tab's view is destroyed and
            // made again before the next tab.
            fragments.beginTransaction().detach(tab).commitNow();
            fragments.beginTransaction().attach(tab).commitNow();
        }
        waitUntil("the tabs again", loaded);
        assertEquals(4, categories.categories.size());
        // Sorted lists that equal the full "latest" set show that no row was added twice.
        List<String> all = sorted(ids(backend().albums(null, "latest")));
        assertEquals(all, sorted(ids(gallery.albums)));
        assertEquals(all, sorted(ids(trending.albums)));
    }

    /** With the backend down, start begins a load whose retries fail; the Snackbar's Retry loads again. */
    void failThenRetry(Callable<?> start, Callable<Boolean> loaded) throws Exception {
        // The backend is down only while start runs and the Snackbar appears; finally brings it
        // back, so the Retry tap can succeed.
        TestSupport.stopBackend();
        final View root = activity.getWindow().getDecorView();
        try {
            start.call();
            waitUntil("the snackbar", () -> findText(root, "Network not Available. Please Check Internet Connection!") != null);
        } finally {
            backend();
        }
        // The lists were full before, so false here shows that the failed reload cleared them.
        assertFalse(loaded.call());
        findText(root, "Retry!").performClick();
        waitUntil("the list after retry", loaded);
    }

    @Test
    public void aCategoriesReloadWithTheBackendDownEndsInASnackbarWhoseRetryReloads() throws Exception {
        showTab(0);
        final CategoryFragment tab = fragment(activity, CategoryFragment.class);
        waitUntil("categories", () -> !tab.loading && !tab.categories.isEmpty());
        // Categories must return to exactly 4 entries after the retry.
        failThenRetry(() -> selectMenuItem(activity, R.id.options_reload), () -> tab.categories.size() == 4);
    }

    @Test
    public void aGalleryReloadWithTheBackendDownEndsInASnackbarWhoseRetryReloads() throws Exception {
        final GalleryFragment tab = fragment(activity, GalleryFragment.class);
        waitUntil("the gallery", () -> !tab.loading && !tab.albums.isEmpty());
        // Retry only has to refill the gallery; its contents were checked in an earlier test.
        failThenRetry(() -> selectMenuItem(activity, R.id.options_reload), () -> !tab.albums.isEmpty());
    }

    @Test
    public void aTrendingReloadWithTheBackendDownEndsInASnackbarWhoseRetryReloads() throws Exception {
        // Trending is tab 2 and is shown first so that its menu handles the reload.
        showTab(2);
        final TrendingFragment tab = fragment(activity, TrendingFragment.class);
        waitUntil("trending", () -> !tab.loading && !tab.albums.isEmpty());
        failThenRetry(() -> selectMenuItem(activity, R.id.options_reload), () -> !tab.albums.isEmpty());
    }
}

package best.hd.uhd.football.wallpapers.fragments;

import static best.hd.uhd.football.wallpapers.TestSupport.backend;
import static best.hd.uhd.football.wallpapers.TestSupport.fragment;
import static best.hd.uhd.football.wallpapers.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.TestSupport;
import best.hd.uhd.football.wallpapers.activities.CatGridViewActivity;
import best.hd.uhd.football.wallpapers.activities.ImageDisplayActivity;
import best.hd.uhd.football.wallpapers.activities.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The three tabs of the main screen against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    MainActivity activity;

    @Before
    public void launch() throws Exception {
        backend();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The first wallpaper id of the backend's answer for that sort. */
    static String firstId(String cat, String sort) throws Exception {
        String json = backend().albums(cat, sort);
        return json.substring(8, json.indexOf('"', 8));
    }

    @Test
    public void categoriesTabLoadsCategoriesAndApps() throws Exception {
        final CategoryFragment tab = fragment(activity, CategoryFragment.class);
        waitUntil("categories", () -> tab.categories.size() == 4);
        assertEquals("Legends", tab.categories.get(0).getName());
        assertEquals("", tab.categories.get(0).getDescription());
        assertEquals("best.hd.uhd.cricket.wallpapers", tab.categories.get(3).getDescription());
        assertEquals(4, tab.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void galleryTabLoadsEveryWallpaper() throws Exception {
        final GalleryFragment tab = fragment(activity, GalleryFragment.class);
        waitUntil("gallery", () -> tab.albums.size() == 24 && !tab.loading);
        assertEquals(24, tab.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void trendingTabLoadsWithARandomKeyAndTheMenuSortsAndRelabels() throws Exception {
        final TrendingFragment tab = fragment(activity, TrendingFragment.class);
        waitUntil("trending", () -> tab.albums.size() == 24 && !tab.loading);
        assertTrue(tab.sortNameView.getText().toString().matches("Todays Hit|Weekly Hit|Most Favorited|Most Downloaded"));

        tab.onOptionsItemSelected(new RoboMenuItem(R.id.yearly_hit));
        waitUntil("the yearly list", () -> tab.albums.size() == 24 && !tab.loading);
        assertEquals("Yearly Hit", tab.sortNameView.getText().toString());
        assertEquals(firstId(null, "yearly"), tab.albums.get(0).getId());
    }

    @Test
    public void reloadAndPullToRefreshDoNotDoubleTheList() throws Exception {
        final GalleryFragment tab = fragment(activity, GalleryFragment.class);
        waitUntil("gallery", () -> tab.albums.size() == 24 && !tab.loading);
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.options_reload));
        waitUntil("the reload", () -> !tab.loading);
        assertEquals(24, tab.albums.size());

        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab.rootView.findViewById(R.id.view_refresh))).onRefresh();
        waitUntil("the refresh", () -> !tab.loading);
        assertEquals(24, tab.albums.size());
    }

    @Test
    public void aFailingRequestEndsInASnackbarWhoseRetryReloads() throws Exception {
        final GalleryFragment tab = fragment(activity, GalleryFragment.class);
        waitUntil("gallery", () -> !tab.loading);
        TestSupport.stopBackend();
        tab.reload();
        final View root = activity.getWindow().getDecorView();
        waitUntil("the snackbar", () -> TestSupport.findText(root, "Network not Available. Please Check Internet Connection!") != null);
        assertTrue(tab.albums.isEmpty());

        backend();
        TestSupport.findText(root, "Retry!").performClick();
        waitUntil("the list after retry", () -> tab.albums.size() == 24);
    }

    @Test
    public void tappingTilesOpensTheGridTheStoreOrThePager() throws Exception {
        final CategoryFragment categories = fragment(activity, CategoryFragment.class);
        waitUntil("category tiles", () -> categories.recyclerView.getChildCount() == 4);
        categories.recyclerView.getChildAt(1).performClick();
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatGridViewActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals("clubs", grid.getStringExtra("CAT"));
        assertEquals("Clubs", grid.getStringExtra("TITLE"));

        categories.recyclerView.getChildAt(3).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=best.hd.uhd.cricket.wallpapers", store.getDataString());

        final GalleryFragment gallery = fragment(activity, GalleryFragment.class);
        waitUntil("wallpaper tiles", () -> gallery.recyclerView.getChildCount() > 2);
        gallery.recyclerView.getChildAt(2).performClick();
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDisplayActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(2, pager.getIntExtra("IMAGENUM", -1));
        assertEquals(gallery.albums.get(2).getId(), pager.getStringExtra("IMAGEID"));
        assertEquals(24, ((ArrayList<?>) pager.getSerializableExtra("ARRAY")).size());
    }
}

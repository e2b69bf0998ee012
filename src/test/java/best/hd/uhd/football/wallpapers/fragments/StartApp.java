/*
 * Prints what the main screen shows once it has loaded, run as a test. It starts the backend,
 * builds MainActivity, and waits until the category, gallery and trending lists are filled and the
 * more-apps list has an adapter. It then prints the toolbar title, each tab with the shown one
 * marked, each row of the three tabs, the drawer labels and the more-apps titles. Finally it stops
 * the backend.
 */
package best.hd.uhd.football.wallpapers.fragments;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.TextView;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.TestSupport;
import best.hd.uhd.football.wallpapers.activities.MainActivity;
import best.hd.uhd.football.wallpapers.models.Album;
import best.hd.uhd.football.wallpapers.models.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in backend, launches MainActivity the way Android
 * does under Robolectric, waits until the tabs have loaded and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.backend();
        // setup() takes the activity through create, start and resume, which starts the tabs'
        // loads.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final CategoryFragment categories = TestSupport.fragment(activity, CategoryFragment.class);
        final GalleryFragment gallery = TestSupport.fragment(activity, GalleryFragment.class);
        final TrendingFragment trending = TestSupport.fragment(activity, TrendingFragment.class);
        final RecyclerView moreApps = activity.findViewById(R.id.more_apps_recyclerview);
        // The more-apps adapter is checked as well, because the drawer list loads apart from the
        // tabs.
        TestSupport.waitUntil("the tabs and the drawer to load", () -> !categories.categories.isEmpty()
                && !gallery.albums.isEmpty() && !trending.albums.isEmpty() && moreApps.getAdapter() != null);

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("Tab " + i + (i == pager.getCurrentItem() ? " (shown)" : "") + ": " + pager.getAdapter().getPageTitle(i));
        }
        for (Category c : categories.categories) {
            // A category with a non-empty description is printed with that description as its app.
            System.out.println("  Categories: " + c.getName() + (c.getDescription().isEmpty() ? "" : " (app " + c.getDescription() + ")"));
        }
        for (Album a : gallery.albums) {
            // Written as "yes".equals so that a null uhd value prints without the 4K mark.
            System.out.println("  Gallery: wallpaper " + a.getId() + ("yes".equals(a.getUhd()) ? " (4K)" : ""));
        }
        System.out.println("  Trending, sorted " + trending.sortNameView.getText() + ":");
        for (Album a : trending.albums) {
            System.out.println("  Trending: wallpaper " + a.getId() + ("yes".equals(a.getUhd()) ? " (4K)" : ""));
        }
        int[] options = {R.id.options_home, R.id.options_favorites, R.id.options_suggestion, R.id.options_share_app,
                R.id.options_rate_app, R.id.options_disclaimer, R.id.options_settings};
        for (int id : options) {
            // Each drawer option is a LinearLayout whose first child is the TextView holding its
            // label.
            System.out.println("Drawer: " + ((TextView) ((LinearLayout) activity.findViewById(id)).getChildAt(0)).getText());
        }
        // Waits until every item has a child view; before layout the loop below could find fewer
        // children than items.
        TestSupport.waitUntil("the more-apps list to show", () -> moreApps.getChildCount() == moreApps.getAdapter().getItemCount());
        for (int i = 0; i < moreApps.getChildCount(); i++) {
            System.out.println("Drawer, more apps: " + ((TextView) moreApps.getChildAt(i).findViewById(R.id.tx_cat_title)).getText());
        }
        TestSupport.stopBackend();
    }
}

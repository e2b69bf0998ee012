/*
 * Robolectric tests that drive CatGridViewActivity and SettingsActivity through their UI against a
 * local BackendServer on port 8080, comparing what the activity holds with what the backend
 * answers for the same category and order. openCategory and openSettings reach each screen from
 * MainActivity the way a user does, then build the requested activity with follow. TestSupport
 * keeps one backend for the whole JVM, so tests that upload wallpapers or stop the backend restore
 * it in finally blocks, because later tests rely on its data.
 */
package best.hd.uhd.football.wallpapers.activities;

import static best.hd.uhd.football.wallpapers.TestSupport.backend;
import static best.hd.uhd.football.wallpapers.TestSupport.findText;
import static best.hd.uhd.football.wallpapers.TestSupport.follow;
import static best.hd.uhd.football.wallpapers.TestSupport.fragment;
import static best.hd.uhd.football.wallpapers.TestSupport.goOffline;
import static best.hd.uhd.football.wallpapers.TestSupport.ids;
import static best.hd.uhd.football.wallpapers.TestSupport.pull;
import static best.hd.uhd.football.wallpapers.TestSupport.selectMenuItem;
import static best.hd.uhd.football.wallpapers.TestSupport.sorted;
import static best.hd.uhd.football.wallpapers.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.TestSupport;
import best.hd.uhd.football.wallpapers.fragments.CategoryFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The category grid in its category and settings modes. */
@RunWith(RobolectricTestRunner.class)
public class CatGridViewActivityTest {

    /** Opens the grid of a category the way its user does: a tap on its tile in the categories tab. */
    static CatGridViewActivity openCategory(int tile) throws Exception {
        // Starts the shared backend if no earlier test did, before MainActivity sends its first
        // request.
        backend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.viewPager.setCurrentItem(0);
        final RecyclerView tiles = fragment(main, CategoryFragment.class).getView().findViewById(R.id.recycler_view);
        // Four tiles appear once the category list has loaded; in the tests below, tile 0 opens
        // Legends and tile 1 the clubs category.
        waitUntil("category tiles", () -> tiles.getChildCount() == 4);
        tiles.getChildAt(tile).performClick();
        // follow builds the activity that the tap asked for, with that intent.
        return follow(main);
    }

    /** Opens the settings the way its user does: from the main screen's drawer. */
    static SettingsActivity openSettings() throws Exception {
        backend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer's settings item asks for SettingsActivity, which follow then builds.
        main.findViewById(R.id.options_settings).performClick();
        return follow(main);
    }

    @Test
    public void aCategoryShowsItsWallpapersUnderItsTitleAndItsMenuSortsByEachOrder() throws Exception {
        final CatGridViewActivity activity = openCategory(0);
        assertEquals("Legends", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Loading is asynchronous, so the list is read only once loading ends with albums present.
        waitUntil("the category", () -> !activity.loading && !activity.albums.isEmpty());
        assertEquals("RECOMMENDED", activity.sortNameView.getText().toString());
        // The first load is compared as a set against the latest order, while the label reads
        // RECOMMENDED.
        assertEquals(sorted(ids(backend().albums("legends", "latest"))), sorted(ids(activity.albums)));

        // Each row holds the menu item, the order name asked of the backend and the label shown;
        // the final reload row checks that reloading keeps the yearly order chosen just before it.
        Object[][] orders = {{R.id.options_shuffle, "shuffle", "SHUFFLED"}, {R.id.latest_old, "latest", "RECENT"},
                {R.id.old_latest, "old", "OLDEST"}, {R.id.most_viewed, "views", "Most Viewed"},
                {R.id.most_favorite, "favorites", "Most Favorited"}, {R.id.most_download, "downloads", "Most Downloaded"},
                {R.id.todays_hit, "todays", "Todays Hit"}, {R.id.weekly_hit, "weekly", "Weekly Hit"},
                {R.id.monthly_hit, "monthly", "Monthly Hit"}, {R.id.sixmonths_hit, "6months", "Six Months Hit"},
                {R.id.yearly_hit, "yearly", "Yearly Hit"}, {R.id.options_reload, "yearly", "Yearly Hit"}};
        for (Object[] order : orders) {
            selectMenuItem(activity, (int) order[0]);
            waitUntil(order[1] + " order", () -> !activity.loading);
            List<String> expected = ids(backend().albums("legends", (String) order[1]));
            List<String> shown = ids(activity.albums);
            // Shuffle differs on each answer, so only the sets of ids can match.
            if (order[1].equals("shuffle")) {
                expected = sorted(expected);
                shown = sorted(shown);
            }
            assertEquals((String) order[1], expected, shown);
            assertEquals(order[2], activity.sortNameView.getText().toString());
        }

        try {
            // Adds wallpaper 1025 to legends so the refresh has something new to find; the finally
            // block removes it so other tests see the original data.
            backend().upload("1025", "legends", "no");
            pull(activity.albumRecycler);
            waitUntil("the refresh", () -> !activity.loading);
            // Compared in order, because the refresh keeps the yearly order that the menu set
            // last.
            assertEquals(ids(backend().albums("legends", "yearly")), ids(activity.albums));
            assertTrue(ids(activity.albums).contains("1025"));
        } finally {
            backend().takeDown("1025");
        }
    }

    @Test
    public void aReloadWithTheBackendDownEndsInASnackbarWhoseRetryReloads() throws Exception {
        final CatGridViewActivity activity = openCategory(1);
        waitUntil("the category", () -> !activity.loading && !activity.albums.isEmpty());
        final View root = activity.getWindow().getDecorView();
        // Stopping the backend makes the reload fail; the finally block restarts it before Retry
        // is tapped.
        TestSupport.stopBackend();
        try {
            selectMenuItem(activity, R.id.options_reload);
            waitUntil("the snackbar", () -> findText(root, "Network not Available. Please Check Internet Connection!") != null);
            // A failed reload empties the list instead of keeping the earlier wallpapers.
            assertTrue(activity.albums.isEmpty());
        } finally {
            backend();
        }
        // Retry reloads the category, and the result is compared as a set, like the category's
        // first load.
        findText(root, "Retry!").performClick();
        waitUntil("the list after retry", () -> !activity.loading);
        assertEquals(sorted(ids(backend().albums("clubs", "latest"))), sorted(ids(activity.albums)));
    }

    @Test
    public void anEmptyCategoryLoadsNothingAndLeavesTheLabelHiddenUntilAPullFindsAnUpload() throws Exception {
        backend();
        // The intent is built by hand for a category in which the backend holds no wallpapers.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatGridViewActivity.class).putExtra("CAT", "nothing");
        final CatGridViewActivity activity = Robolectric.buildActivity(CatGridViewActivity.class, intent).setup().get();
        waitUntil("the answer", () -> !activity.loading);
        assertTrue(activity.albums.isEmpty());
        // With no wallpapers the sort label stays hidden and the toolbar shows the app title
        // instead of a category name.
        assertEquals(View.GONE, activity.sortNameView.getVisibility());
        assertEquals("Football Wallpapers", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        try {
            backend().upload("1025", "nothing", "no");
            pull(activity.albumRecycler);
            waitUntil("the upload", () -> !activity.loading && !activity.albums.isEmpty());
            // After the pull the category is asked for in random order; with one upload, the order
            // cannot differ.
            assertEquals(ids(backend().albums("nothing", "random")), ids(activity.albums));
        } finally {
            backend().takeDown("1025");
        }
    }

    @Test
    public void rateOfflineInTheGridShowsItsToast() throws Exception {
        SettingsActivity activity = openSettings();
        goOffline();
        // The settings screen shares the grid's rate button; with no active network, the click
        // only shows this toast.
        activity.findViewById(R.id.options_rate_app).performClick();
        assertEquals("Device not connected to Internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowAndClearTheCacheOpenLicencesAndPolicyAndIgnoreAPull() throws Exception {
        // A 1536-byte file in the image cache, which formatSize shows as 1.5 kB because 1536 /
        // 1024 = 1.5.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images/1001.jpg");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[1536]);
        }
        SettingsActivity activity = openSettings();
        TextView size = activity.findViewById(R.id.cachesize_tx);
        assertEquals("1.5 kB", size.getText().toString());

        // Tapping the cache row deletes the cached files and updates the size text to 0 Bytes.
        activity.findViewById(R.id.cachecontainer).performClick();
        assertFalse(cached.exists());
        assertEquals("0 Bytes", size.getText().toString());

        findText(activity.getWindow().getDecorView(), "Open source licences").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        findText(activity.getWindow().getDecorView(), "Privacy policy").performClick();
        // The policy opens as an ACTION_VIEW intent on the policy address.
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://wallpapers.example/privacypolicy.html", policy.getDataString());

        // In settings mode a pull starts no category request and switches the spinner straight
        // back off.
        pull(activity.findViewById(R.id.settings_container));
        assertNull(activity.categoryRequest);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.view_refresh)).isRefreshing());
    }

    @Test
    public void eachNotificationSwitchStoresItsPreferenceAndShowsItAgain() throws Exception {
        // The three arrays line up by index with the ids, keys and defaults that SettingsActivity
        // binds.
        int[] ids = {R.id.switch_main_notification, R.id.switch_daily_notification, R.id.switch_weekly_notification,
                R.id.switch_notification_sound, R.id.switch_notification_vibration};
        String[] keys = {"MAINNOTIFICATION", "DAILYNOTIFICATION", "WEEKLYNOTIFICATION", "NOTIFICATIONSOUND", "NOTIFICATIONVIBRATION"};
        boolean[] defaults = {true, true, true, true, false};
        SettingsActivity first = openSettings();
        for (int i = 0; i < ids.length; i++) {
            SwitchCompat toggle = first.findViewById(ids[i]);
            assertEquals(keys[i], defaults[i], toggle.isChecked());
            // Each click flips the switch, and the opposite of its default must be stored at once.
            toggle.performClick();
            assertEquals(keys[i], !defaults[i], first.preferences.getBoolean(keys[i], defaults[i]));
        }
        // A second SettingsActivity reads the same preferences, so every switch must show its
        // flipped value.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(keys[i], !defaults[i], ((SwitchCompat) again.findViewById(ids[i])).isChecked());
        }
    }

    @Test
    public void formatSizeAndDeleteRecursiveFollowTheirRules() throws Exception {
        // Zero and negative sizes both read 0 Bytes, and 1023 stays in bytes with a grouping
        // comma; 2684354560 = 2.5 × 1024³ reads 2.5 GB, so each unit steps by 1024.
        assertEquals("0 Bytes", CatGridViewActivity.formatSize(0));
        assertEquals("0 Bytes", CatGridViewActivity.formatSize(-5));
        assertEquals("1,023 Bytes", CatGridViewActivity.formatSize(1023));
        assertEquals("1 MB", CatGridViewActivity.formatSize(1048576));
        assertEquals("2.5 GB", CatGridViewActivity.formatSize(2684354560L));

        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tree");
        new File(root, "a/b").mkdirs();
        new File(root, "a/b/c.txt").createNewFile();
        new File(root, "d.txt").createNewFile();
        // deleteRecursive removes the nested tree and returns true; a second call on the removed
        // root and a call with null both return false.
        assertTrue(CatGridViewActivity.deleteRecursive(root));
        assertFalse(root.exists());
        assertFalse(CatGridViewActivity.deleteRecursive(root));
        assertFalse(CatGridViewActivity.deleteRecursive(null));
    }
}

package best.hd.uhd.football.wallpapers.activities;

import static best.hd.uhd.football.wallpapers.TestSupport.backend;
import static best.hd.uhd.football.wallpapers.TestSupport.findText;
import static best.hd.uhd.football.wallpapers.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import best.hd.uhd.football.wallpapers.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The category grid in its category, favourites, disclaimer and settings modes. */
@RunWith(RobolectricTestRunner.class)
public class CatGridViewActivityTest {

    static CatGridViewActivity open(String cat, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatGridViewActivity.class).putExtra("CAT", cat);
        if (title != null) {
            intent.putExtra("TITLE", title);
        }
        return Robolectric.buildActivity(CatGridViewActivity.class, intent).setup().get();
    }

    @Test
    public void aCategoryLoadsItsWallpapersAndEachSortReordersAndRelabels() throws Exception {
        backend();
        final CatGridViewActivity activity = open("legends", "Legends");
        assertEquals("Legends", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        waitUntil("the category", () -> activity.albums.size() == 8 && !activity.loading);
        assertEquals("RECOMMENDED", activity.sortNameView.getText().toString());

        String[][] sorts = {{"latest_old", "latest", "RECENT"}, {"old_latest", "old", "OLDEST"}, {"most_viewed", "views", "Most Viewed"},
                {"most_download", "downloads", "Most Downloaded"}, {"yearly_hit", "yearly", "Yearly Hit"}};
        for (String[] sort : sorts) {
            int id = activity.getResources().getIdentifier(sort[0], "id", activity.getPackageName());
            activity.onOptionsItemSelected(new RoboMenuItem(id));
            waitUntil(sort[0], () -> activity.albums.size() == 8 && !activity.loading);
            assertEquals(sort[2], activity.sortNameView.getText().toString());
            String json = backend().albums("legends", sort[1]);
            assertEquals(json.substring(8, json.indexOf('"', 8)), activity.albums.get(0).getId());
        }
    }

    @Test
    public void anUnknownCategoryLoadsNothingAndLeavesTheLabelHidden() throws Exception {
        backend();
        final CatGridViewActivity activity = open("nothing", null);
        waitUntil("the answer", () -> activity.categoryRequest.hasHadResponseDelivered());
        assertTrue(activity.albums.isEmpty());
        assertEquals(View.GONE, activity.sortNameView.getVisibility());
        assertEquals("Football Wallpapers", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void favouritesShowTheStoredIdsOrTheEmptySection() {
        CatGridViewActivity empty = open("favorite", null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_favorite_section).getVisibility());

        RuntimeEnvironment.getApplication().getSharedPreferences("best.hd.uhd.football.wallpapers.PREFERENCES", Context.MODE_PRIVATE)
                .edit().putStringSet("FAVORITES", new HashSet<>(Arrays.asList("1001", "1005"))).apply();
        CatGridViewActivity favourites = open("favorite", null);
        assertEquals(View.GONE, favourites.findViewById(R.id.no_favorite_section).getVisibility());
        assertEquals(2, favourites.albumRecycler.getAdapter().getItemCount());
        assertEquals(new HashSet<>(Arrays.asList("1001", "1005")), new HashSet<>(Arrays.asList(favourites.albums.get(0).getId(), favourites.albums.get(1).getId())));
    }

    @Test
    public void disclaimerShowsItsSection() {
        CatGridViewActivity activity = open("disclaimer", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disclaimer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_container).getVisibility());
    }

    @Test
    public void rateOfflineInTheGridShowsItsToast() {
        CatGridViewActivity activity = open("disclaimer", null);
        MainActivityTest.goOffline();
        activity.findViewById(R.id.options_rate_app).performClick();
        assertEquals("Device not connected to Internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowAndClearTheCacheOpenLicencesAndPolicy() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images/1001.jpg");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[1536]);
        }
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_container).getVisibility());
        TextView size = activity.findViewById(R.id.cachesize_tx);
        assertEquals("1.5 kB", size.getText().toString());

        activity.findViewById(R.id.cachecontainer).performClick();
        assertFalse(cached.exists());
        assertEquals("0 Bytes", size.getText().toString());

        findText(activity.getWindow().getDecorView(), "Open source licences").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        findText(activity.getWindow().getDecorView(), "Privacy policy").performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://wallpapers.example/privacypolicy.html", policy.getDataString());
    }

    @Test
    public void eachNotificationSwitchStoresItsPreferenceAndShowsItAgain() {
        int[] ids = {R.id.switch_main_notification, R.id.switch_daily_notification, R.id.switch_weekly_notification,
                R.id.switch_notification_sound, R.id.switch_notification_vibration};
        String[] keys = {"MAINNOTIFICATION", "DAILYNOTIFICATION", "WEEKLYNOTIFICATION", "NOTIFICATIONSOUND", "NOTIFICATIONVIBRATION"};
        boolean[] defaults = {true, true, true, true, false};
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        for (int i = 0; i < ids.length; i++) {
            SwitchCompat toggle = first.get().findViewById(ids[i]);
            assertEquals(keys[i], defaults[i], toggle.isChecked());
            toggle.performClick();
            assertEquals(keys[i], !defaults[i], first.get().preferences.getBoolean(keys[i], defaults[i]));
        }
        first.pause().stop().destroy();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(keys[i], !defaults[i], ((SwitchCompat) again.findViewById(ids[i])).isChecked());
        }
    }

    @Test
    public void formatSizeAndDeleteRecursiveFollowTheirRules() throws Exception {
        assertEquals("0 Bytes", CatGridViewActivity.formatSize(0));
        assertEquals("0 Bytes", CatGridViewActivity.formatSize(-5));
        assertEquals("1,023 Bytes", CatGridViewActivity.formatSize(1023));
        assertEquals("1 MB", CatGridViewActivity.formatSize(1048576));
        assertEquals("2.5 GB", CatGridViewActivity.formatSize(2684354560L));

        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tree");
        new File(root, "a/b").mkdirs();
        new File(root, "a/b/c.txt").createNewFile();
        new File(root, "d.txt").createNewFile();
        assertTrue(CatGridViewActivity.deleteRecursive(root));
        assertFalse(root.exists());
        assertFalse(CatGridViewActivity.deleteRecursive(root));
        assertFalse(CatGridViewActivity.deleteRecursive(null));
    }
}

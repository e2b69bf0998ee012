/*
 * Exercises MainActivity end to end under Robolectric: startup with its tabs, the offline dialog
 * and its buttons, the drawer entries and the screens they open, the update check, the rating
 * prompt, the more-apps list and the back-press sequence. launch, latestAlert and click are shared
 * helpers. click checks a dialog button's label before pressing it and then runs the main looper,
 * so every handler the press posts has finished before the next assertion. Several tests change
 * shared state: backend fields, shared preferences or network status. Those that alter the backend
 * put the values back in finally blocks, so later tests start from the same server state.
 */
package best.hd.uhd.football.wallpapers.activities;

import static best.hd.uhd.football.wallpapers.TestSupport.backend;
import static best.hd.uhd.football.wallpapers.TestSupport.follow;
import static best.hd.uhd.football.wallpapers.TestSupport.fragment;
import static best.hd.uhd.football.wallpapers.TestSupport.goOffline;
import static best.hd.uhd.football.wallpapers.TestSupport.ids;
import static best.hd.uhd.football.wallpapers.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.application.AdLoader;
import best.hd.uhd.football.wallpapers.fragments.GalleryFragment;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen: its start, the drawer, the update check, the rating prompt and back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() throws Exception {
        // backend() runs before the build, so whatever it prepares exists before create, start and
        // resume.
        backend();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static AlertDialog latestAlert() {
        // The cast assumes the latest dialog is a support AlertDialog. Any other dialog type would
        // fail here with a ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int which, String label) {
        // Checking the label first makes a test fail on a mismatched button instead of silently
        // pressing the wrong one.
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsToolbarDrawerAndThreeTabsWithTheirIconsOnTheGallery() throws Exception {
        MainActivity activity = launch();
        // Other tests cast the application to AdLoader, so this pins the application class.
        assertEquals(AdLoader.class, activity.getApplication().getClass());
        assertEquals("Football Wallpapers", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        activity.drawerLayout.openDrawer(Gravity.START, false);
        assertTrue(activity.findViewById(R.id.options_settings).isShown());
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        // Item 1 is the middle tab, the home icon in the array below, and the screen starts on it.
        assertEquals(1, activity.viewPager.getCurrentItem());
        SmartTabLayout tabs = activity.findViewById(R.id.viewpagertab);
        int[] icons = {R.drawable.ic_menu_category, R.drawable.ic_menu_home, R.drawable.ic_menu_fire};
        for (int i = 0; i < icons.length; i++) {
            // getCreatedFromResId reports which resource the tab's drawable came from. The message
            // names the failing tab index.
            assertEquals("tab " + i, icons[i], shadowOf(((ImageView) tabs.getTabAt(i)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void offlineStartOffersSettingsThenRetryBuildsTheTabsOnceOnline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is saved before goOffline, so it can be restored later to bring
        // the device back online.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        goOffline();
        final MainActivity activity = launch();
        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        // While offline, no adapter is set, so the tabs are not built yet.
        assertNull(activity.viewPager.getAdapter());

        click(dialog, DialogInterface.BUTTON_POSITIVE, "Settings");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        AlertDialog again = latestAlert();
        // After Settings is pressed a new dialog instance is shown, so the old reference cannot be
        // reused.
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        shadowOf(cm).setActiveNetworkInfo(network);
        click(again, DialogInterface.BUTTON_NEGATIVE, "Retry");
        // The tabs are built asynchronously once the retry succeeds, hence the polling wait.
        waitUntil("the tabs", () -> activity.viewPager.getAdapter() != null);
        assertEquals(3, activity.viewPager.getAdapter().getCount());
    }

    @Test
    public void offlineExitClosesTheApp() throws Exception {
        goOffline();
        MainActivity activity = launch();
        click(latestAlert(), DialogInterface.BUTTON_NEUTRAL, "Exit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDrawerOpensHomeFavouritesDisclaimerAndSettings() throws Exception {
        final MainActivity main = launch();
        main.drawerLayout.openDrawer(Gravity.START, false);
        main.findViewById(R.id.options_home).performClick();
        // Home leaves the user on the main screen, so no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.options_favorites).performClick();
        CatGridViewActivity none = follow(main);
        // Before any favourite is added, the grid shows its empty section.
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_favorite_section).getVisibility());

        // A wallpaper of the gallery made a favourite with the pager's heart.
        final RecyclerView gallery = fragment(main, GalleryFragment.class).getView().findViewById(R.id.recycler_view);
        // Waits for at least four children, so index 3 exists when it is clicked.
        waitUntil("the gallery", () -> gallery.getChildCount() > 3);
        gallery.getChildAt(3).performClick();
        ImageDisplayActivity pager = follow(main);
        pager.favoriteIcon.performClick();
        // The id is read from the pager's own list at its current position, which is the wallpaper
        // the heart marked.
        String favourite = pager.albums.get(pager.currentPosition).getId();
        main.findViewById(R.id.options_favorites).performClick();
        CatGridViewActivity favourites = follow(main);
        assertEquals(View.GONE, favourites.findViewById(R.id.no_favorite_section).getVisibility());
        // The favourites grid holds exactly that one id, no more.
        assertEquals(Collections.singletonList(favourite), ids(favourites.albums));
        assertEquals(1, favourites.albumRecycler.getAdapter().getItemCount());

        main.findViewById(R.id.options_disclaimer).performClick();
        CatGridViewActivity disclaimer = follow(main);
        assertEquals(View.VISIBLE, disclaimer.findViewById(R.id.disclaimer).getVisibility());
        // The disclaimer grid shows its text and hides the settings container.
        assertEquals(View.GONE, disclaimer.findViewById(R.id.settings_container).getVisibility());

        main.findViewById(R.id.options_settings).performClick();
        SettingsActivity settings = follow(main);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_container).getVisibility());
    }

    @Test
    public void suggestionMailsTheDeveloperAndShareSendsTheAppText() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.options_suggestion).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The suggestion entry starts a chooser that wraps the real mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        // For a mailto URI, the scheme-specific part is the bare address.
        assertEquals(activity.getString(R.string.mail_id), mail.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.options_share_app).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.app_share), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ratingStoresTheChoiceHidesTheEntryAndPostsTheFeedback() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.options_rate_app).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        // The shown dialog is the same instance the activity keeps in ratingDialog.
        assertSame(activity.ratingDialog, rating);
        assertTrue(rating.isShowing());
        ((RatingBar) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(2);
        // Choosing 2 stars alone already stores SHOWRATINGDIALOG as false and hides the drawer
        // entry, before any feedback is sent.
        assertFalse(activity.preferences.getBoolean("SHOWRATINGDIALOG", true));
        assertEquals(View.GONE, activity.findViewById(R.id.options_rate_app).getVisibility());

        ((EditText) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText("More stadiums please");
        rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_button_feedback_submit).performClick();
        // The feedback is posted over the network, so the test polls the backend until the text
        // arrives.
        waitUntil("the feedback to reach the server", () -> backend().feedback.contains("More stadiums please"));
        waitUntil("the thanks", () -> "Thank You for your Feedback!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rateOfflineShowsTheNoInternetDialog() throws Exception {
        MainActivity activity = launch();
        // The device goes offline only after launch, so just the rate tap meets the missing
        // network.
        goOffline();
        activity.findViewById(R.id.options_rate_app).performClick();
        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        click(dialog, DialogInterface.BUTTON_POSITIVE, "Settings");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void moreAppsListTheBackendsAppsAndOpenAnInstalledOneOrItsStorePage() throws Exception {
        ComponentName cricket = new ComponentName("best.hd.uhd.cricket.wallpapers", "best.hd.uhd.cricket.wallpapers.Main");
        // Registering the activity plus a MAIN/LAUNCHER filter makes the package manager treat the
        // cricket app as installed and launchable. The tennis app is left unregistered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cricket);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cricket, launcher);

        final MainActivity activity = launch();
        // The list comes from the backend and is expected to hold exactly two entries.
        waitUntil("the more-apps list", () -> activity.moreAppsRecycler.getChildCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more_apps_text).getVisibility());
        String[] names = new String[2];
        for (int i = 0; i < 2; i++) {
            names[i] = ((TextView) activity.moreAppsRecycler.getChildAt(i).findViewById(R.id.tx_cat_title)).getText().toString();
        }
        assertEquals(Arrays.asList("Cricket Wallpapers", "Tennis Wallpapers"), Arrays.asList(names));

        activity.moreAppsRecycler.getChildAt(0).performClick();
        // An installed app is opened straight through its launcher component.
        assertEquals(cricket, shadowOf(activity).getNextStartedActivity().getComponent());
        activity.moreAppsRecycler.getChildAt(1).performClick();
        // An app that is not installed opens its store page instead, with a market URI carrying
        // the package name.
        assertEquals("market://details?id=best.hd.uhd.tennis.wallpapers", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Starts the main screen and waits for its update check, four seconds after the start. */
    static MainActivity startAndWaitForTheUpdateCheck() throws Exception {
        final MainActivity activity = launch();
        // The result is returned only once the request exists and reports its response delivered,
        // so any update dialog has been decided.
        waitUntil("the update check", () -> activity.checkVersionRequest != null && activity.checkVersionRequest.hasHadResponseDelivered());
        return activity;
    }

    @Test
    public void aNewerVersionAsksFourSecondsAfterStartSkipIsRememberedAndAHigherOneAsksAgain() throws Exception {
        // The server now reports version 2. The finally block restores 1, so later tests see no
        // update.
        backend().versionCode = "2";
        try {
            MainActivity first = startAndWaitForTheUpdateCheck();
            final AlertDialog dialog = latestAlert();
            assertTrue(dialog.isShowing());
            click(dialog, DialogInterface.BUTTON_POSITIVE, "Update");
            assertEquals("market://details?id=best.hd.uhd.football.wallpapers", shadowOf(first).getNextStartedActivity().getDataString());
            // Skip is pressed on the same dialog after Update. The next start must then show
            // nothing for version 2.
            click(dialog, DialogInterface.BUTTON_NEUTRAL, "Skip");

            startAndWaitForTheUpdateCheck();
            // The latest dialog is still the old instance, so the second start opened no new
            // prompt.
            assertSame(dialog, ShadowDialog.getLatestDialog());

            backend().versionCode = "3";
            // A higher version marked important asks again even after the skip. Its dialog hides
            // Skip and labels the negative button Later.
            backend().importantUpdate = "yes";
            startAndWaitForTheUpdateCheck();
            AlertDialog important = latestAlert();
            assertNotSame(dialog, important);
            assertTrue(important.isShowing());
            assertEquals(View.GONE, important.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
            assertEquals("Later", important.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        } finally {
            backend().versionCode = "1";
            backend().importantUpdate = "no";
        }
    }

    @Test
    public void theUpdateCheckWaitsWhileTheScreenIsPaused() throws Exception {
        backend().versionCode = "2";
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // These are real sleeps: 1 s resumed, then 4.5 s paused. That is past the four-second
            // delay in wall time, but the null request shows the check did not run during the
            // pause.
            Thread.sleep(1000);
            controller.pause();
            Thread.sleep(4500);
            assertNull(controller.get().checkVersionRequest);
            controller.resume();
            final MainActivity activity = controller.get();
            // Once resumed, the pending check runs and the update dialog appears.
            waitUntil("the update check", () -> activity.checkVersionRequest != null && activity.checkVersionRequest.hasHadResponseDelivered());
            assertTrue(latestAlert().isShowing());
        } finally {
            backend().versionCode = "1";
        }
    }

    @Test
    public void theRatingPromptShowsOnTheNinthResume() throws Exception {
        backend();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() is resume 1, and each pause().resume() adds one. The loop checks resumes 1 to 8
        // before each next resume, so the prompt appears only after the ninth.
        for (int resume = 2; resume <= 9; resume++) {
            assertFalse("resume " + (resume - 1), controller.get().ratingDialog.isShowing());
            controller.pause().resume();
        }
        assertTrue(controller.get().ratingDialog.isShowing());
    }

    @Test
    public void theRatingPromptFollowsTheSettingAndTheNetwork() throws Exception {
        MainActivity shown = launch();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.options_rate_app).getVisibility());

        // Preferences outlive the activity, so the next launch reads false, hides the entry and
        // builds no dialog.
        shown.preferences.edit().putBoolean("SHOWRATINGDIALOG", false).apply();
        MainActivity hidden = launch();
        assertEquals(View.GONE, hidden.findViewById(R.id.options_rate_app).getVisibility());
        assertNull(hidden.ratingDialog);

        shown.preferences.edit().putBoolean("SHOWRATINGDIALOG", true).apply();
        goOffline();
        MainActivity offline = launch();
        // Even with the setting back on, an offline start builds no rating dialog.
        assertNull(offline.ratingDialog);
    }

    @Test
    public void backClosesTheDrawerThenGoesToTheFirstTabThenAsksThenExits() throws Exception {
        final MainActivity activity = launch();
        // The counter is seeded to 7, so the last assertion shows the exit stores 0 rather than
        // leaving 7.
        activity.preferences.edit().putInt("INTERSTITIALAD", 7).apply();
        activity.drawerLayout.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        // The press only closes the drawer; its animation does not settle here, so it is closed
        // at once before the next press.
        assertEquals(1, activity.viewPager.getCurrentItem());
        activity.drawerLayout.closeDrawer(Gravity.START, false);
        // With the drawer closed, a press moves from tab 1 to tab 0 instead of leaving.
        activity.onBackPressed();
        assertEquals(0, activity.viewPager.getCurrentItem());
        // On the first tab, the first press only shows the toast and keeps the activity open.
        activity.onBackPressed();
        assertEquals("Tap again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The second press on the first tab exits. Finishing is polled rather than checked at
        // once.
        waitUntil("the exit", () -> activity.isFinishing());
        assertEquals(0, activity.preferences.getInt("INTERSTITIALAD", -1));
    }
}

package best.hd.uhd.football.wallpapers.activities;

import static best.hd.uhd.football.wallpapers.TestSupport.backend;
import static best.hd.uhd.football.wallpapers.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import best.hd.uhd.football.wallpapers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's drawer and app-level jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static MainActivity launch() throws Exception {
        backend();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void offlineStartAsksToRetryAndRetryBuildsTheTabs() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        final MainActivity activity = launch();
        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertNull(activity.viewPager.getAdapter());

        shadowOf(cm).setActiveNetworkInfo(network);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil("the tabs", () -> activity.viewPager.getAdapter() != null);
        assertEquals(3, activity.viewPager.getAdapter().getCount());
    }

    @Test
    public void suggestionMailsTheDeveloperAndShareSendsTheAppText() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.options_suggestion).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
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
        assertSame(activity.ratingDialog, rating);
        assertTrue(rating.isShowing());
        ((RatingBar) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(2);
        assertFalse(activity.preferences.getBoolean("SHOWRATINGDIALOG", true));
        assertEquals(View.GONE, activity.findViewById(R.id.options_rate_app).getVisibility());

        ((EditText) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText("More stadiums please");
        rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_button_feedback_submit).performClick();
        waitUntil("the feedback to reach the server", () -> backend().feedback.contains("More stadiums please"));
        waitUntil("the thanks", () -> "Thank You for your Feedback!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rateOfflineShowsTheNoInternetDialog() throws Exception {
        MainActivity activity = launch();
        goOffline();
        activity.findViewById(R.id.options_rate_app).performClick();
        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        assertEquals("Okay", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void moreAppsFillTheDrawerAndATapOpensTheStore() throws Exception {
        final MainActivity activity = launch();
        waitUntil("the more-apps list", () -> activity.moreAppsRecycler.getChildCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more_apps_text).getVisibility());
        activity.moreAppsRecycler.getChildAt(1).performClick();
        assertEquals("market://details?id=best.hd.uhd.tennis.wallpapers", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aNewerVersionAsksToUpdateAndSkipIsRemembered() throws Exception {
        MainActivity activity = launch();
        backend().versionCode = "2";
        try {
            activity.checkForUpdate();
            waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = latestAlert();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil("the click", () -> true);
            assertEquals("market://details?id=best.hd.uhd.football.wallpapers", shadowOf(activity).getNextStartedActivity().getDataString());
            Button skip = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            assertEquals("Skip", skip.getText().toString());
            skip.performClick();
            waitUntil("the click", () -> true);
            assertEquals(1, activity.preferences.getInt("2", 0));

            activity.checkForUpdate();
            waitUntil("the second check", () -> activity.checkVersionRequest.hasHadResponseDelivered());
            assertSame(dialog, ShadowDialog.getLatestDialog());

            backend().versionCode = "3";
            backend().importantUpdate = "yes";
            activity.checkForUpdate();
            waitUntil("the important update dialog", () -> ShadowDialog.getLatestDialog() != dialog);
            AlertDialog important = latestAlert();
            assertEquals(View.GONE, important.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
            assertEquals("Later", important.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        } finally {
            backend().versionCode = "1";
            backend().importantUpdate = "no";
        }
    }

    @Test
    public void theCurrentVersionShowsNoDialog() throws Exception {
        final MainActivity activity = launch();
        Dialog before = ShadowDialog.getLatestDialog();
        activity.checkForUpdate();
        waitUntil("the check", () -> activity.checkVersionRequest.hasHadResponseDelivered());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backClosesTheDrawerThenGoesToTheFirstTabThenAsksThenExits() throws Exception {
        final MainActivity activity = launch();
        activity.preferences.edit().putInt("INTERSTITIALAD", 7).apply();
        activity.drawerLayout.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        // The press only closes the drawer; its animation does not settle here, so it is closed
        // at once before the next press.
        assertEquals(1, activity.viewPager.getCurrentItem());
        activity.drawerLayout.closeDrawer(Gravity.START, false);
        activity.onBackPressed();
        assertEquals(0, activity.viewPager.getCurrentItem());
        activity.onBackPressed();
        assertEquals("Tap again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        waitUntil("the exit", () -> activity.isFinishing());
        assertEquals(0, activity.preferences.getInt("INTERSTITIALAD", -1));
    }

    @Test
    public void theRatingPromptFollowsTheSettingAndTheNetwork() throws Exception {
        MainActivity shown = launch();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.options_rate_app).getVisibility());
        assertTrue(shown.ratingDialog != null);

        RuntimeEnvironment.getApplication().getSharedPreferences(shown.getString(R.string.pref_label), Context.MODE_PRIVATE)
                .edit().putBoolean("SHOWRATINGDIALOG", false).apply();
        MainActivity hidden = launch();
        assertEquals(View.GONE, hidden.findViewById(R.id.options_rate_app).getVisibility());
        assertNull(hidden.ratingDialog);

        RuntimeEnvironment.getApplication().getSharedPreferences(shown.getString(R.string.pref_label), Context.MODE_PRIVATE)
                .edit().putBoolean("SHOWRATINGDIALOG", true).apply();
        goOffline();
        MainActivity offline = launch();
        assertNull(offline.ratingDialog);
    }
}

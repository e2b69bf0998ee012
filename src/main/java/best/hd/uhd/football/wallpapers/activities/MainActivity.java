/*
 * Runs the app's main screen: a toolbar with a navigation drawer, a three-tab pager of wallpaper
 * fragments, a drawer list of other apps, and a banner ad area whose ad mode follows the stored
 * ad-consent status. onCreate must call initViews first, because it assigns preferences and the
 * views that setupViewPager, scheduleAlarms and the drawer listeners use; the consent lookup then
 * picks personalized or non-personalized ads and calls refreshAds. onResume starts a Handler
 * polling chain that waits for a loaded banner and shows it, and onPause and onDestroy clear the
 * banner and stop that chain. The isActive flag, set in the lifecycle methods, is shared with a
 * background thread that delays the server version check and with the ad poller. Daily and weekly
 * notification alarms are scheduled on each creation, and rating and feedback dialogs post through
 * Volley.
 */
package best.hd.uhd.football.wallpapers.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.adapters.CategoryAdapter;
import best.hd.uhd.football.wallpapers.application.AdLoader;
import best.hd.uhd.football.wallpapers.broadcastReceiver.Notification_Receiver;
import best.hd.uhd.football.wallpapers.broadcastReceiver.Weekly_Notification_Receiver;
import best.hd.uhd.football.wallpapers.fragments.CategoryFragment;
import best.hd.uhd.football.wallpapers.fragments.GalleryFragment;
import best.hd.uhd.football.wallpapers.fragments.TrendingFragment;
import best.hd.uhd.football.wallpapers.models.Category;
import best.hd.uhd.football.wallpapers.network.RequestManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    ViewPager viewPager;
    Handler adHandler;
    Runnable adReloadTask;
    SharedPreferences preferences;
    RatingDialog ratingDialog;
    Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    /**
     * Set to 1 by a back press on the first tab and reset to 0 by a thread 3 seconds later; a
     * second press while it is still 1 exits the activity.
     */
    int exitPending = 0;
    /**
     * Background thread started in initViews that delays the version check; onDestroy interrupts
     * it to end its sleep loop.
     */
    Thread updateCheckThread;
    RecyclerView moreAppsRecycler;
    /**
     * Drawer list of other apps, replaced by every loadMoreApps call and handed to the adapter
     * only when the response yields at least one entry.
     */
    ArrayList<Category> moreApps;
    CategoryAdapter moreAppsAdapter;
    LinearLayout homeOption, favoritesOption, suggestionOption, shareOption, rateOption, disclaimerOption, settingsOption;
    /**
     * Created in onCreate and used for the version check and feedback posts; both are tagged with
     * logTag so cancelVolleyRequests can drop them together.
     */
    RequestQueue requestQueue;
    StringRequest feedbackRequest, checkVersionRequest;
    /**
     * Filled from the version-check response; it stays 0 until a response carries ver_code, and 0
     * never exceeds an installed version code, so no update dialog appears before that.
     */
    int latestVersionCode = 0;
    /**
     * Copied from the imp_update field; any value containing yes in any letter case makes the
     * update dialog non-cancelable and drops its Skip button.
     */
    String importantUpdate = "no";
    private static String logTag = "MainActivity";
    AdLoader adLoader;
    RelativeLayout adContainer;
    /**
     * True from onResume until onPause or onDestroy, and also set in initViews. It is read from
     * the update-check thread and the ad poller, so work that must not touch a hidden screen is
     * skipped while it is false.
     */
    boolean isActive = true;
    /**
     * adRetryCount counts one-second polls from 1 to 16 before a banner load is forced; the two
     * seconds fields are recomputed by updateElapsedTimes and start at 0; loadRetryCount caps
     * failed more-apps loads at 10 for the activity's lifetime.
     */
    int adRetryCount = 1, secondsSinceSaved = 0, secondsSinceAdReload = 0, loadRetryCount = 0;

    // Consent Request Form Attributes
    ConsentForm consentForm;
    String consentTag = "CONSENTFORM";

    /**
     * Builds the consent form offering both personalized and non-personalized choices and starts
     * loading it. The form is shown only from the loaded callback, so nothing appears until load()
     * has finished. If the privacy URL literal fails to parse, privacyUrl stays null and is passed
     * to the builder as it is.
     */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://policy.example/privacypolicy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        Log.d(consentTag, "Requesting Consent: onConsentFormLoaded");
                        showConsentFormIfReady();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.d(consentTag, "Requesting Consent: onConsentFormError. Error - " + errorDescription);

                        // A form that fails to load still leaves ads running: it falls back to
                        // non-personalized mode, which also starts the polling through refreshAds.
                        setNonPersonalizedConsent();

                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form opened.
                        Log.d(consentTag, "Requesting Consent: onConsentFormOpened");
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form closed.
                        Log.d(consentTag, "Requesting Consent: onConsentFormClosed");
                        // When the user chooses ad-free, no consent status is stored here, and
                        // neither ad mode is initialized nor refreshAds called from this branch.
                        if (userPrefersAdFree) {
                            Log.d(consentTag, "Requesting Consent: User prefers AdFree");
                        } else {
                            Log.d(consentTag, "Requesting Consent: Requesting consent again");
                            // Only an explicit PERSONALIZED answer enables personalized ads;
                            // UNKNOWN is treated the same as NON_PERSONALIZED.
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    setPersonalizedConsent();
                                    break;
                                case NON_PERSONALIZED:
                                case UNKNOWN:
                                    setNonPersonalizedConsent();
                                    break;
                            }
                        }
                    }

                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        // Loading runs asynchronously; the listener above decides what happens once it succeeds or
        // fails.
        consentForm.load();
    }

    /**
     * Both consent setters store the choice through ConsentInformation, switch the ad mode on
     * adLoader and then call refreshAds, which restarts the polling timer.
     */
    private void setPersonalizedConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);

        // Ad initialization runs before refreshAds, so any banner load that refreshAds starts
        // comes after it.
        adLoader.initAds();
        refreshAds();
    }

    private void setNonPersonalizedConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);

        adLoader.initMediatedAds();
        refreshAds();
    }

    /**
     * Called from onConsentFormLoaded, after showConsentForm has assigned consentForm, so the null
     * branch only logs and skips showing.
     */
    private void showConsentFormIfReady() {
        if (consentForm == null) {
            Log.d(consentTag, "Consent form is null");
        }
        if (consentForm != null) {
            Log.d(consentTag, "Showing consent form");
            consentForm.show();
        } else {
            Log.d(consentTag, "Not Showing consent form");
        }
    }


    /**
     * Formats the current time to the second in the default locale. updateElapsedTimes parses this
     * output straight back with its own pattern, so the two patterns must stay identical or that
     * parse fails.
     */
    private String currentTimestamp() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    /**
     * Returns true when the connectivity service exists and reports an active network record; a
     * missing service, no active network or any exception yields false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isAvailable = false;
        try {
            if (cm != null && cm.getActiveNetworkInfo() != null) {
                isAvailable = true;
            }
        } catch (Exception ignored) {

        }
        return isAvailable;
    }

    /**
     * Returns how many whole seconds d1 is after d2, truncating milliseconds and clamping to 0
     * when d1 is not later. Example: d1 90,500 ms after d2 gives 90; d1 earlier than d2 gives 0.
     */
    private int secondsBetween(Date d1, Date d2) {
        int diff;
        long difference = d1.getTime() - d2.getTime();
        if (difference > 0) {
            diff = (int) (difference / 1000);
        } else {
            diff = 0;
        }
        return diff;
    }

    /**
     * Tries to update the security provider through Play services. A repairable failure shows Play
     * services' error dialog; others are logged or ignored, so startup continues either way.
     */
    private void checkPlayServices(Activity activity) {
        int resultCode;
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException gpsre) {
            resultCode = gpsre.getConnectionStatusCode();
            GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 0).show();
        } catch (GooglePlayServicesNotAvailableException gpsnae) {
            Log.e("SecurityException", "Google Play Services not available.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the consent SDK for the stored status. PERSONALIZED and NON_PERSONALIZED are applied
     * directly. UNKNOWN shows the form only when isRequestLocationInEeaOrUnknown() is true and otherwise applies personalized.
     * On failure nothing is applied and refreshAds is not called from here, but the polling
     * started in onResume still runs.
     */
    private void requestConsentStatus() {
        // Consent Request
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                switch (consentStatus) {
                    case PERSONALIZED:
                        Log.d(consentTag, "Showing Personalized ads");
                        setPersonalizedConsent();
                        break;
                    case NON_PERSONALIZED:
                        Log.d(consentTag, "Showing Non-Personalized ads");
                        setNonPersonalizedConsent();
                        break;
                    case UNKNOWN:
                        Log.d(consentTag, "Requesting Consent");
                        if (ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown()) {
                            showConsentForm();
                        } else {
                            setPersonalizedConsent();
                        }
                        break;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {
            }
        });
    }

    /**
     * Loads a banner at once only when none is loaded, more than 45 seconds have passed since
     * SAVEDDATENTIME and more than 15 since ADRELOADEDDATENTIME; it then always restarts the
     * polling chain. Example: saved 60 s ago and reloaded 10 s ago skips the immediate load and
     * leaves it to the poller. While neither timestamp has ever parsed, both fields hold their
     * start value 0, so no immediate load happens.
     */
    public void refreshAds() {
        updateElapsedTimes();
        if (!adLoader.hasLoadedAd() && secondsSinceSaved > 45 && secondsSinceAdReload > 15) {
            adLoader.loadBannerAds(adContainer);
        }
        startAdRetryTimer();
    }

    public void startAdRetryTimer() {
        // new Handler() attaches to the calling thread's Looper, so this method must run on a
        // thread that has one. Each call clears and replaces adHandler, so one polling chain
        // runs, and onPause and onDestroy clear whichever one is current.
        if (adHandler != null) adHandler.removeCallbacksAndMessages(null);
        adHandler = new Handler();
        adReloadTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a loaded ad the task reposts itself every second, and on the tick
                    // where adRetryCount is 16 it forces loadBannerAds, resets the count to 1 and
                    // waits 3 seconds. From a fresh count of 1 the first forced load comes after
                    // 15 seconds, then one every 18 seconds (3-second pause plus 15 one-second
                    // ticks). adRetryCount is not reset when the chain restarts, so the first
                    // forced load after a resume can come sooner.
                    if (!adLoader.hasLoadedAd()) {
                        if (adRetryCount < 16) {
                            adRetryCount ++;
                            adHandler.postDelayed(adReloadTask, 1000);
                            return;
                        } else {
                            adLoader.loadBannerAds(adContainer);
                        }
                        adRetryCount = 1;
                        adHandler.postDelayed(adReloadTask, 3000);
                        return;
                    } else {
                        // Once an ad has loaded, showing it is posted to the main looper and only
                        // a still-active screen gets the banner; the posted task then removes
                        // every pending callback on the current adHandler, so the chain ends
                        // there.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (isActive) {
                                    adLoader.showBanner(adContainer);
                                }
                                adHandler.removeCallbacksAndMessages(null);
                            }
                        });
                    }
                    // Only the loaded branch reaches this point, since both unloaded paths return;
                    // when the stored timestamps are old enough, another banner load starts right
                    // after the current banner is queued for display.
                    updateElapsedTimes();
                    if (secondsSinceSaved > 45 && secondsSinceAdReload > 15) {
                        adLoader.loadBannerAds(adContainer);
                    }
                } catch (Exception e) {
                    // An exception ends the chain, because nothing is reposted from this catch.
                    e.printStackTrace();
                }
            }
        };
        adReloadTask.run();
    }

    /**
     * Recomputes secondsSinceSaved and secondsSinceAdReload from the two stored timestamp strings.
     * Both parses share one try, so if SAVEDDATENTIME is missing or unparsable,
     * ADRELOADEDDATENTIME is not parsed either. Each field whose date stayed null keeps its
     * previous value rather than being reset.
     */
    public void updateElapsedTimes() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());

        Date savedDate = null, adReloadDate = null;

        try {
            savedDate = sdf.parse(preferences.getString("SAVEDDATENTIME", ""));
            adReloadDate = sdf.parse(preferences.getString("ADRELOADEDDATENTIME", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date currentDate = null;
        try {
            // The current time is formatted and parsed back, dropping milliseconds, so it has the
            // same one-second precision as the stored strings before the subtraction.
            currentDate = sdf.parse(currentTimestamp());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (currentDate != null && savedDate != null) {
            try {
                secondsSinceSaved = secondsBetween(currentDate, savedDate);
            } catch (Exception e) {
                secondsSinceSaved = 0;
            }
        }

        if (currentDate != null && adReloadDate != null) {
            try {
                secondsSinceAdReload = secondsBetween(currentDate, adReloadDate);
            } catch (Exception e) {
                secondsSinceAdReload = 0;
            }
        }
    }

    /**
     * Back presses work in order: close an open drawer, else return the pager to tab 0, else
     * require a second press within 3 seconds to exit. The pager opens on tab 1, so the first
     * press from the start screen moves to the categories tab instead of arming the exit.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
            return;
        }

        if (exitPending == 1) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("INTERSTITIALAD", 0);
            editor.apply();
            super.onBackPressed();
            return;
        }

        try {
            Toast.makeText(this, "Tap again to exit!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        exitPending = 1;
        // The reset runs on a plain thread that sleeps 3 seconds; finally clears the flag even if
        // the sleep is interrupted, so the exit window cannot stay open.
        new Thread() {
            public void run() {
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    exitPending = 0;
                }
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Request Queue Parameter
        requestQueue = Volley.newRequestQueue(this);

        // Runs before initViews, so the security-provider update comes before the first network
        // request this activity queues, the more-apps load.
        checkPlayServices(this);

        // initViews must come before the later steps: it assigns preferences, viewPager and the
        // drawer, which setupViewPager and scheduleAlarms read.
        initViews();

        // Ads
        adContainer = (RelativeLayout) findViewById(R.id.adViewContainer);
        // The Application object itself is the AdLoader, so the app's application class must be
        // AdLoader or this cast throws ClassCastException. It must be assigned before
        // requestConsentStatus, whose callbacks call adLoader.
        adLoader = (AdLoader) getApplication();

        requestConsentStatus();

        setupViewPager();

        // Alarms are scheduled again on every creation; because the PendingIntents are equal each
        // time, AlarmManager replaces the earlier alarm instead of adding another.
        scheduleAlarms();

    }

    @Override
    protected void onDestroy() {
        // Clearing isActive first makes the update thread skip the version check once it wakes.
        isActive = false;

        dismissRatingDialog();
        // Drops queued version-check and feedback requests, so Volley delivers none of their
        // callbacks to a destroyed activity.
        cancelVolleyRequests();
        // The interrupt breaks the 4-second sleep loop; the thread's finally then finds isActive
        // false and ends without checking.
        updateCheckThread.interrupt();
        adLoader.clearLayout(adContainer);
        adHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // While paused, the update thread keeps sleeping in 4-second steps and the ad poller is
        // stopped; onResume restarts the poller with a new Handler.
        isActive = false;

        dismissRatingDialog();
        adLoader.clearLayout(adContainer);
        adHandler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the restored state has been applied keeps the toolbar's drawer icon in
        // step with whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;

        // Polling restarts on every resume; a later consent callback calling refreshAds replaces
        // this chain rather than adding a second one.
        startAdRetryTimer();
        // The drawer's rate option is updated, and the rating dialog rebuilt and offered, on every
        // resume while SHOWRATINGDIALOG is true and a network is present.
        updateRatingVisibility();
    }

    /**
     * Schedules two repeating broadcasts: a daily one to Notification_Receiver at 20:30:00 and a
     * weekly one to Weekly_Notification_Receiver on Saturday at 21:15:00. A target already past
     * moves the first trigger one period ahead. KitKat and later get inexact repeating alarms,
     * earlier versions exact ones. Example: run at 21:00, today's 20:30 is before now, so the
     * first daily trigger is 20:30 tomorrow.
     */
    public void scheduleAlarms() {
        Intent notificationIntent = new Intent(getApplicationContext(), Notification_Receiver.class);
        // Request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, so
        // rescheduling updates the same daily alarm.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);

        if (am != null) {
            if (calendar.after(Calendar.getInstance())) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pi);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pi);
                }
                SharedPreferences.Editor editor = preferences.edit();
                // DAILYALARMMANAGER is written only on this past-time branch, while the weekly
                // flag below is written whenever the alarm service exists.
                editor.putBoolean("DAILYALARMMANAGER", true);
                editor.apply();
            }
        }

        // Weekly Alarm Manager
        Intent weeklyIntent = new Intent(getApplicationContext(), Weekly_Notification_Receiver.class);
        // Request code 200 keeps the weekly PendingIntent distinct from the daily one, so the two
        // alarms do not replace each other.
        PendingIntent weeklyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 200, weeklyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar weeklyCalendar = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves to Saturday within the current calendar week, which, depending
        // on the locale's first weekday, may already be past; the after() check then pushes the
        // first trigger 7 days ahead.
        weeklyCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        weeklyCalendar.set(Calendar.HOUR_OF_DAY, 21);
        weeklyCalendar.set(Calendar.MINUTE, 15);
        weeklyCalendar.set(Calendar.SECOND, 0);

        if (am != null) {
            if (weeklyCalendar.after(Calendar.getInstance())) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    am.setRepeating(AlarmManager.RTC_WAKEUP, weeklyCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, weeklyPendingIntent);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setInexactRepeating(AlarmManager.RTC_WAKEUP, weeklyCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, weeklyPendingIntent);
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    am.setRepeating(AlarmManager.RTC_WAKEUP, weeklyCalendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7, AlarmManager.INTERVAL_DAY * 7, weeklyPendingIntent);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setInexactRepeating(AlarmManager.RTC_WAKEUP, weeklyCalendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7, AlarmManager.INTERVAL_DAY * 7, weeklyPendingIntent);
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("WEEKLYALARMMANAGER", true);
            editor.apply();
        }
    }

    public void initViews() {
        isActive = true;
        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.app_label));
        }
        // preferences is first assigned here, so any code that reads it must run after initViews.
        preferences = getSharedPreferences(getString(R.string.pref_label), Context.MODE_PRIVATE);

        // DrawerLayout and Navigation Drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_drawer);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Navigation drawer button opens and closes with the icon
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        // Navigation Listeners
        // LinearLayouts
        homeOption = (LinearLayout) findViewById(R.id.options_home);
        favoritesOption = (LinearLayout) findViewById(R.id.options_favorites);
        suggestionOption = (LinearLayout) findViewById(R.id.options_suggestion);
        shareOption = (LinearLayout) findViewById(R.id.options_share_app);
        rateOption = (LinearLayout) findViewById(R.id.options_rate_app);
        disclaimerOption = (LinearLayout) findViewById(R.id.options_disclaimer);
        settingsOption = (LinearLayout) findViewById(R.id.options_settings);

        // The listeners need the option views found just above; setupNavigationListeners also
        // starts the more-apps request.
        setupNavigationListeners();

        // Check for an app update after a short delay
        try {
            // Waits 4 s off the main thread before checking for an update, and checks only while
            // the activity is active: while it is not, it waits another 4 s, until onDestroy
            // interrupts it. The request is queued to Volley, which delivers the response on the
            // main thread.
            updateCheckThread = new Thread() {
                public void run() {
                    try {
                        try {
                            do {
                                sleep(4000);
                            } while (!isActive);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } finally {
                        try {
                            if (isActive) {
                                checkForUpdate();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            updateCheckThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Firebase Registration
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Subscribing to Notifications Channel
        if (preferences.getBoolean("MAINNOTIFICATION", true)) {
            // MAINNOTIFICATION defaults to true, so without a stored false the device subscribes
            // to the ENABLED topic; a stored false unsubscribes it on each creation.
            FirebaseMessaging.getInstance().subscribeToTopic("ENABLED");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("ENABLED");
        }

    }

    /**
     * POSTs an empty form to the check_apps_version URL and reads the first object of the returned
     * JSON array. A dialog appears only when ver_code exceeds the installed versionCode and that
     * code was not skipped; Skip stores a preference whose key is the code as text, with value 1.
     * Example: installed 41, server 42, no key 42 stored, so the dialog shows; after Skip, 42
     * stays silent but 43 prompts again. Request errors are ignored.
     */
    public void checkForUpdate() throws PackageManager.NameNotFoundException {

        final int currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        checkVersionRequest = new StringRequest(Request.Method.POST, getString(R.string.check_apps_version), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isActive) {
                    try {
                        JSONArray array = new JSONArray(response);
                        JSONObject jsonObject = array.getJSONObject(0);
                        if (jsonObject.has("ver_code")) {
                            // ver_code arrives as a string; a non-numeric value throws inside this
                            // try and is caught below, so no dialog appears.
                            latestVersionCode = Integer.valueOf(jsonObject.getString("ver_code"));
                        }
                        if (jsonObject.has("imp_update")) {
                            importantUpdate = jsonObject.getString("imp_update");
                        }

                        // latestVersionCode is a field, so a response lacking ver_code reuses the
                        // value parsed by an earlier check.
                        if (latestVersionCode > currentVersionCode && preferences.getInt("" + latestVersionCode, 0) == 0) {
                            AlertDialog.Builder builder;
                            // From Lollipop on, the dialog uses the platform Material light dialog
                            // theme; older versions use the builder's default theme.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
                            } else {
                                builder = new AlertDialog.Builder(MainActivity.this);
                            }

                            // For a normal update the dialog is cancelable with Update, Later and
                            // Skip; for an important one it is non-cancelable with only Update and
                            // Later, so it cannot be skipped permanently.
                            if (!importantUpdate.toLowerCase().contains("yes")) {
                                builder.setTitle("\u2728 Attention! \u2728")
                                        .setMessage("Developer has rolled out an update for this App! This update might have new features and bug fixes to improve user experience! Don't forget to update this app to make the best use of it! \n\n" + "Thank You! :)")
                                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String appPackageName = getPackageName();
                                                try {
                                                    // Opens the store app by its market URI first and
                                                    // falls back to the store's web page when no
                                                    // activity handles that URI.
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException anf) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                            }
                                        })
                                        .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNeutralButton("Skip", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putInt("" + latestVersionCode, 1);
                                                editor.apply();
                                            }
                                        });

                                // onResponse already runs on the main thread, so runOnUiThread
                                // shows the dialog right away; the try keeps a failed show from
                                // propagating.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            builder.create().show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                // Back presses and outside taps cannot dismiss this dialog, but
                                // its Update and Later buttons still close it.
                                builder.setCancelable(false);
                                builder.setTitle("\u2728 ATTENTION! IMPORTANT UPDATE! \u2728")
                                        .setMessage("Developer has rolled out an update for this App! This update might have new features and bug fixes to improve user experience! Don't forget to update this app to make the best use of it! \n\n" + "Thank You! :)")
                                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String appPackageName = getPackageName();
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException anf) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                            }
                                        })
                                        .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            builder.create().show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };
        // Caching is off so each check gets a fresh answer from the server.
        checkVersionRequest.setShouldCache(false);
        checkVersionRequest.setTag(logTag);
        requestQueue.add(checkVersionRequest);
    }

    /**
     * Shows or hides the drawer's rate option from SHOWRATINGDIALOG and, when online and still
     * enabled, builds a rating dialog with threshold 3 and session 9 and asks it to show on the
     * main thread. Choosing a rating stores SHOWRATINGDIALOG as false and hides the option, so
     * later resumes neither build this dialog nor show the option again.
     */
    public void updateRatingVisibility() {
        if (!preferences.getBoolean("SHOWRATINGDIALOG", true)) {
            rateOption.setVisibility(View.GONE);
        } else {
            rateOption.setVisibility(View.VISIBLE);
        }

        if (isNetworkAvailable() && preferences.getBoolean("SHOWRATINGDIALOG", true)) {
            ratingDialog = new RatingDialog.Builder(this)
                    .threshold(3.0f)
                    .session(9)
                    .negativeButtonTextColor(R.color.black)
                    .titleTextColor(R.color.black)
                    .positiveButtonTextColor(R.color.black)
                    .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                        @Override
                        public void onRatingSelected(float rating, boolean thankYouDismissed) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("SHOWRATINGDIALOG", false);
                            editor.apply();
                            rateOption.setVisibility(View.GONE);
                        }
                    })
                    .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                        @Override
                        public void onFormSubmitted(final String feedback) {
                            // The thread only builds the request and adds it to the queue; Volley
                            // does the network work itself and delivers the response on the main
                            // thread, where the thank-you toast appears. A failed post produces no
                            // message.
                            new Thread() {
                                public void run() {
                                    feedbackRequest = new StringRequest(Request.Method.POST, getString(R.string.user_feedback), new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            try {
                                                Toast.makeText(MainActivity.this, "Thank You for your Feedback!", Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {

                                        }
                                    }) {
                                        @Override
                                        protected Map<String, String> getParams() {
                                            // The typed text is sent as the single form field
                                            // feedback.
                                            Map<String, String> params = new HashMap<>();
                                            params.put("feedback", feedback);
                                            return params;
                                        }
                                    };
                                    feedbackRequest.setShouldCache(false);
                                    feedbackRequest.setTag(logTag);
                                    requestQueue.add(feedbackRequest);
                                }
                            }.start();
                        }
                    })
                    .build();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ratingDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Wires each drawer option to its action and finally starts the more-apps request. Home only
     * closes the drawer and stays on this activity.
     */
    public void setupNavigationListeners() {
        // Home is given a highlighted background as the current entry; no other option's
        // background is changed here.
        homeOption.setBackgroundColor(Color.parseColor("#33ffffff"));

        homeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close drawer
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }
        });

        favoritesOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Favorites and Disclaimer both open CatGridViewActivity and differ only in the
                // CAT extra, favorite or disclaimer.
                Intent intent = new Intent(MainActivity.this, CatGridViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("CAT", "favorite");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        suggestionOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a mailto intent addressed to the mail_id resource, with the app name as
                // subject and a prefilled Feedback line, and offers it through a chooser.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.mail_id), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Feedback:" + "\n\n");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });


        shareOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The app_share text is sent with ACTION_SEND as plain text, without wrapping the
                // intent in a chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "" + getText(R.string.app_share));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        rateOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the resume path, this dialog uses threshold 5 and no session count, and
                // it is rebuilt on every tap. Offline, a cancelable dialog offers Okay or the
                // system Settings screen instead.
                if (isNetworkAvailable()) {
                    // Close drawer
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }

                    ratingDialog = new RatingDialog.Builder(MainActivity.this)
                            .threshold(5.0f)
                            .feedbackTextColor(R.color.black)
                            .negativeButtonTextColor(R.color.black)
                            .titleTextColor(R.color.black)
                            .positiveButtonTextColor(R.color.black)
                            .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                                @Override
                                public void onRatingSelected(float rating, boolean thankYouDismissed) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("SHOWRATINGDIALOG", false);
                                    editor.apply();
                                    rateOption.setVisibility(View.GONE);
                                }
                            })
                            .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                                @Override
                                public void onFormSubmitted(final String feedback) {
                                    new Thread() {
                                        public void run() {
                                            feedbackRequest = new StringRequest(Request.Method.POST, getString(R.string.user_feedback), new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    try {
                                                        Toast.makeText(MainActivity.this, "Thank You for your Feedback!", Toast.LENGTH_SHORT).show();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {

                                                }
                                            }) {
                                                @Override
                                                protected Map<String, String> getParams() {
                                                    Map<String, String> params = new HashMap<>();
                                                    params.put("feedback", feedback);
                                                    return params;
                                                }
                                            };
                                            feedbackRequest.setShouldCache(false);
                                            feedbackRequest.setTag(logTag);
                                            requestQueue.add(feedbackRequest);
                                        }
                                    }.start();
                                }
                            })
                            .build();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ratingDialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("No Internet Connection!");
                    builder.setMessage("Application cannot load due to no Internet Connection");
                    builder.setCancelable(true);
                    builder.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                        }
                    });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                builder.create().show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

        disclaimerOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, CatGridViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("CAT", "disclaimer");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        settingsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        // More Apps
        loadMoreApps();
    }

    /**
     * Fetches a JSON array of other apps and turns each object that has an id into a Category of
     * id, name (or the id when name is absent) and package_name (or empty text when absent);
     * objects without id are skipped. Example: an object with id 7 and package_name p but no name
     * becomes Category 7, 7, p. Each call starts a fresh list, so a retry replaces earlier
     * results.
     */
    public void loadMoreApps() {
        moreApps = new ArrayList<>();
        moreAppsRecycler = (RecyclerView) findViewById(R.id.more_apps_recyclerview);
        JsonArrayRequest moreAppsRequest = new JsonArrayRequest(Request.Method.GET, getString(R.string.moreapps_url), new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                final int len = response.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = response.getJSONObject(i);
                        if (jsonObject.has("id")) {
                            if (jsonObject.has("name")) {
                                if (jsonObject.has("package_name")) {
                                    moreApps.add(new Category(jsonObject.getString("id"), jsonObject.getString("name"), jsonObject.getString("package_name")));
                                } else {
                                    moreApps.add(new Category(jsonObject.getString("id"), jsonObject.getString("name"), ""));
                                }
                            } else if (jsonObject.has("package_name")) {
                                moreApps.add(new Category(jsonObject.getString("id"), jsonObject.getString("id"), jsonObject.getString("package_name")));
                            } else {
                                moreApps.add(new Category(jsonObject.getString("id"), jsonObject.getString("id"), ""));
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed element is skipped and the loop continues with the next one.
                        e.printStackTrace();
                    }
                }

                // The adapter and the more-apps heading are set only for a non-empty list, so an
                // empty response leaves the heading untouched.
                if (moreApps.size() != 0) {
                    try {
                        moreAppsRecycler.setLayoutManager(new LinearLayoutManager(MainActivity.this));
                        moreAppsAdapter = new CategoryAdapter(MainActivity.this, moreApps, "more_apps");
                        moreAppsRecycler.setAdapter(moreAppsAdapter);
                        moreAppsRecycler.setNestedScrollingEnabled(false);
                        LinearLayout moreAppsText = (LinearLayout) findViewById(R.id.more_apps_text);
                        moreAppsText.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Retries immediately, without delay, up to 10 times in total; loadRetryCount is
                // never reset, so the cap covers the activity's whole lifetime, not one load.
                if (loadRetryCount < 10) {
                    loadRetryCount = loadRetryCount + 1;
                    try {
                        loadMoreApps();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Adding request to request queue
        moreAppsRequest.setShouldCache(false);
        // This request goes through the RequestManager singleton without logTag, so
        // cancelVolleyRequests does not cancel it.
        RequestManager.getInstance(this).addToRequestQueue(moreAppsRequest);
    }

    /**
     * Online, it installs the three tabs, keeps all of them in memory and opens the middle one.
     * Offline, it shows a non-cancelable dialog whose Retry and Settings buttons call this method
     * again and whose Exit button finishes the activity.
     */
    public void setupViewPager() {

        if (isNetworkAvailable()) {
            // Dynamic Tabs
            FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                    getSupportFragmentManager(), FragmentPagerItems.with(this)
                    .add(R.string.categories_fragment, CategoryFragment.class)
                    .add(R.string.gallery_fragment, GalleryFragment.class)
                    .add(R.string.trending_fragment, TrendingFragment.class)
                    .create());

            viewPager.setAdapter(adapter);
            // A limit of 4 covers every page of the three, so no tab fragment is torn down while
            // switching tabs.
            viewPager.setOffscreenPageLimit(4);
            // Starts on position 1, the gallery tab; onBackPressed sends the user to position 0,
            // not back here.
            viewPager.setCurrentItem(1);

            final SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
            final LayoutInflater inflater = LayoutInflater.from(this);
            final Resources resources = getResources();
            viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
                @Override
                public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                    ImageView icon = (ImageView) inflater.inflate(R.layout.custom_tab_icon1, container, false);
                    // Icons map to positions 0 to 2 in the order the tabs were added above; any
                    // other position throws, so a new tab needs a new case.
                    switch (position) {
                        case 0:
                            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_menu_category));
                            break;
                        case 1:
                            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_menu_home));
                            break;
                        case 2:
                            icon.setImageDrawable(resources.getDrawable(R.drawable.ic_menu_fire));
                            break;
                        default:
                            throw new IllegalStateException("Invalid position: " + position);
                    }
                    return icon;
                }
            });
            viewPagerTab.setViewPager(viewPager);
        } else {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Internet Connection!");
            builder.setMessage("Application cannot load due to no Internet Connection");
            builder.setCancelable(false);
            builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Retry re-runs the whole method, which checks the network again and either
                    // builds the tabs or shows this dialog anew.
                    setupViewPager();
                }
            });
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                    setupViewPager();
                }
            });
            builder.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        builder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing, so onPause and onDestroy can call it
     * before any rating dialog was built.
     */
    public void dismissRatingDialog() {
        if (ratingDialog != null && ratingDialog.isShowing()) {
            ratingDialog.dismiss();
        }
    }

    /**
     * Cancels every request on requestQueue tagged logTag, namely the version check and the
     * feedback posts; Volley then delivers no callback for them.
     */
    public void cancelVolleyRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(logTag);
        }
    }

}

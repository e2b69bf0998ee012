/*
 * Shows one screen of a wallpaper app, chosen by the "CAT" intent extra: a grid of albums fetched
 * by POST from a server, a grid built from stored favorite IDs, a disclaimer panel, or a settings
 * panel that shows the cache size. onCreate runs initViews, which reads the extras and
 * preferences, wires the drawer entries and starts the more-apps fetch; it then runs setupAds and
 * setupInterstitialAds, and finally branches on the category. Banner ads come from a Handler
 * polling chain that is gated by timestamps kept in SharedPreferences. Interstitials are tried on
 * back and up presses when a persisted press counter matches an entry of a string array resource.
 * The fields albums, loading, sortOrder and retryCount are shared by loadAlbums, refreshAlbums and
 * the menu handlers.
 */
package best.hd.uhd.football.wallpapers.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.adapters.AlbumAdapter;
import best.hd.uhd.football.wallpapers.adapters.CategoryAdapter;
import best.hd.uhd.football.wallpapers.application.AdLoader;
import best.hd.uhd.football.wallpapers.models.Album;
import best.hd.uhd.football.wallpapers.models.Category;
import best.hd.uhd.football.wallpapers.network.RequestManager;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatGridViewActivity extends AppCompatActivity {

    //region Initialize Data
    private static String TAG = "CatGridViewActivity";

    RecyclerView albumRecycler;
    AlbumAdapter albumAdapter;
    /**
     * Backing list handed to AlbumAdapter. loadAlbums only appends to it and refreshAlbums clears
     * it first. In favorites mode each entry carries only an ID.
     */
    ArrayList<Album> albums = new ArrayList<>();

    Bundle extras;
    Intent intent;
    /**
     * Set to true when a load starts and reset by both the success and error listeners. While it
     * is true, refreshAlbums does nothing except stop the pull spinner.
     */
    boolean loading = false;
    /**
     * Read from the "CAT" extra. The values "disclaimer", "favorite" and "settings" select local
     * screens. Any other value is sent to the server as the "cat" parameter.
     */
    String category;
    /**
     * One counter for two callers: loadMoreApps retries while it is below 10 and loadAlbums while
     * it is below 5. Neither resets it, so retries from both draw on the same running total for
     * the life of the activity.
     */
    int retryCount = 0;

    TextView sortNameView;
    String title = "";
    SharedPreferences preferences;

    DrawerLayout drawerLayout;
    LinearLayout homeOption, favoritesOption, suggestionOption, shareAppOption, rateAppOption, disclaimerOption, settingsOption;

    Toolbar toolbar;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Sent as the "sort" POST parameter and mapped to a label by updateTitle. The menu items
     * overwrite it before each refresh.
     */
    private String sortOrder = "random";

    RequestQueue requestQueue;
    /**
     * Both requests are tagged with TAG and go to requestQueue, so cancelRequests can drop them
     * when the activity is destroyed.
     */
    StringRequest categoryRequest, feedbackRequest;

    //for feedback
    RatingDialog ratingDialog;

    //for more apps
    ArrayList<Category> moreApps;
    CategoryAdapter moreAppsAdapter;
    RecyclerView moreAppsRecycler;

    //for settings
    RelativeLayout settingsContainer;
    LinearLayout cacheContainer;

    //for ads
    InterstitialAd googleInterstitial, googleInterstitialSecondary;
    /**
     * Created in setupInterstitialAds. It is the last unit tried on back or up, and it is reloaded
     * when the secondary Google unit fails.
     */
    com.facebook.ads.InterstitialAd facebookInterstitial;
    RelativeLayout adContainer;
    /**
     * The Application object cast to AdLoader. This requires the app's Application class to be an
     * AdLoader, or the cast in setupAds throws.
     */
    AdLoader adLoader;
    /**
     * Replaced on each scheduleAdReload call. onPause and onDestroy clear its queue to stop the
     * polling chain.
     */
    Handler handler;
    Runnable adReloadTask;
    /**
     * String form of the persisted "INTERSTITIALAD" counter, compared against the entries of
     * R.array.adtoshow.
     */
    String interstitialCount = "";
    /**
     * Decides whether the back and up handlers try any interstitial at all.
     * loadInterstitialCounter and incrementInterstitialCount set it.
     */
    boolean showInterstitial = false;
    /**
     * True between onCreate/onResume and onPause/onDestroy. The polling task shows a banner only
     * while it is true.
     */
    private boolean active = false;
    /**
     * Counts one-second polls without a loaded banner. In scheduleAdReload, once it reaches 16 a
     * new banner load is requested and it starts again at 1.
     */
    int reloadCounter = 1;
    /**
     * Whole seconds since the "SAVEDDATENTIME" preference, as last computed by updateAdTimers. It
     * keeps its old value, starting at 0, when that time can't be parsed.
     */
    int secondsSinceSave = 0;
    /**
     * Whole seconds since the "ADRELOADEDDATENTIME" preference. It follows the same update rules
     * as secondsSinceSave.
     */
    int secondsSinceAdReload = 0;

    //endregion

    //region Basic Utils
    private String currentTimestamp() {
        // Uses the same pattern as updateAdTimers, so the result parses back with that formatter.
        // Precision is whole seconds, in the device locale and time zone.
        return new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    /**
     * Returns d1 minus d2 in whole seconds, truncated, and 0 when d1 is not after d2. For example,
     * a gap of 90,500 ms gives 90, and d1 earlier than d2 gives 0 instead of a negative number.
     */
    private int secondsBetween(Date d1, Date d2) {
        long difference = d1.getTime() - d2.getTime();
        return difference > 0 ? (int) (difference / 1000) : 0;
    }

    /**
     * True only when the system reports an active network. A null ConnectivityManager or any
     * exception from the query counts as no network. It does not test whether a server can be
     * reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                return connectivityManager.getActiveNetworkInfo() != null;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Builds the Google requests from the stored consent status. NON_PERSONALIZED and UNKNOWN
     * attach the non-personalized extras, PERSONALIZED sends a plain request, and any other status
     * leaves both Google units unloaded. The Facebook unit is loaded in every case. Each Google
     * unit gets its own freshly built AdRequest.
     */
    private void loadInterstitialAds() {

        ConsentStatus consentStatus = ConsentInformation.getInstance(this).getConsentStatus();
        AdRequest adRequest;

        if (consentStatus == ConsentStatus.NON_PERSONALIZED || consentStatus == ConsentStatus.UNKNOWN) {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, buildAdRequestExtras())
                    .build();
            googleInterstitial.loadAd(adRequest);
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, buildAdRequestExtras()).build();
            googleInterstitialSecondary.loadAd(adRequest);
        } else if (consentStatus == ConsentStatus.PERSONALIZED) {
            adRequest = new AdRequest.Builder().build();
            googleInterstitial.loadAd(adRequest);
            adRequest = new AdRequest.Builder().build();
            googleInterstitialSecondary.loadAd(adRequest);
        }
        facebookInterstitial.loadAd();

    }

    /**
     * Sums the internal and external cache directories and writes the formatted total into the
     * settings panel. Any exception while measuring, such as a directory that can't be listed, is
     * printed and leaves the label as it was.
     */
    private void updateCacheSize() {
        try {
            long size = getFolderSize(getCacheDir()) + getFolderSize(getExternalCacheDir());
            ((TextView) findViewById(R.id.cachesize_tx)).setText(CatGridViewActivity.formatSize(size));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a 1024-based unit from the ratio of base-10 logarithms, then divides by 1024 raised to
     * that index. For example, 1,572,864 bytes gives log ratio 2.06, so index 2, and 1,572,864 /
     * 1,048,576 = 1.5, giving "1.5 MB". Zero or negative input gives "0 Bytes". The units array
     * covers indexes 0 to 4.
     */
    public static String formatSize(long bytes) {
        if (bytes <= 0L)
            return "0 Bytes";
        String[] units = new String[]{"Bytes", "kB", "MB", "GB", "TB"};
        int i = (int) (Math.log10(bytes) / Math.log10(1024.0D));
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024.0D, i)) + " " + units[i];
    }

    /**
     * A null argument, or one that is neither a directory nor a file, returns false. A plain file
     * returns the result of its own delete. A directory deletes its children depth-first, stops
     * and returns false at the first child that fails, and only then deletes itself.
     */
    public static boolean deleteRecursive(File file) {
        if ((file == null) || (!file.isDirectory()))
            return ((file == null) || (!file.isFile())) ? false : file.delete();
        String[] children = file.list();
        for (int i = 0; ; i++) {
            if (i >= children.length)
                return file.delete();
            if (!deleteRecursive(new File(file, children[i])))
                return false;
        }
    }

    /**
     * Dismisses the dialog only if one was built and is still showing, so it is harmless to call
     * from onPause and onDestroy before any rating dialog exists.
     */
    public void dismissRatingDialog() {
        if (ratingDialog != null && ratingDialog.isShowing()) {
            ratingDialog.dismiss();
        }
    }

    /**
     * Cancels only requests in this activity's queue that carry TAG, which are the album and
     * feedback requests. The more-apps request goes through RequestManager and is not affected.
     */
    public void cancelRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }

    /**
     * Recursively adds the lengths of all files under the folder. Entries that are neither files
     * nor directories add nothing. It depends on listFiles returning an array for the folder
     * passed in.
     */
    public long getFolderSize(File folder) {
        File[] files = folder.listFiles();
        int count = files.length;
        long size = 0L;
        for (int index = 0; ; index++) {
            if (index >= count)
                return size;
            File child = files[index];
            if ((child == null) || (!child.isDirectory())) {
                if ((child == null) || (!child.isFile()))
                    continue;
                size += child.length();
                continue;
            }
            size += getFolderSize(child);
        }
    }

    /**
     * Deletes only the internal cache directory, including the directory itself, but
     * updateCacheSize also counts the external cache. The shown size can therefore stay above zero
     * after a clear.
     */
    public void clearCache(Context context) {
        try {
            deleteRecursive(context.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateCacheSize();
    }

    /**
     * Collects license notices for bundled libraries and shows them in a LicensesDialog that also
     * lists the dialog library's own license. It takes a View so it matches a click handler
     * signature.
     */
    public void licenses(View view) {
        de.psdev.licensesdialog.model.Notices notices = new de.psdev.licensesdialog.model.Notices();
        notices.addNotice(new de.psdev.licensesdialog.model.Notice("PhotoView", "https://github.com/chrisbanes/PhotoView", "Copyright 2017 Chris Banes", new ApacheSoftwareLicense20()));
        notices.addNotice(new de.psdev.licensesdialog.model.Notice("android-volley", "https://github.com/mcxiaoke/android-volley", "Copyright (C) 2014,2015,2016 Xiaoke Zhang\n\nCopyright (C) 2011 The Android Open Source Project", new ApacheSoftwareLicense20()));
        notices.addNotice(new de.psdev.licensesdialog.model.Notice("SmartTabLayout", "https://github.com/ogaclejapan/SmartTabLayout", "Copyright (C) 2015 ogaclejapan\n\nCopyright (C) 2013 The Android Open Source Project", new ApacheSoftwareLicense20()));
        notices.addNotice(new de.psdev.licensesdialog.model.Notice("Android Open Source Project", "https://developer.android.com/topic/libraries/support-library/index.html", "Copyright (C) 2013 The Android Open Source Project", new ApacheSoftwareLicense20()));
        notices.addNotice(new de.psdev.licensesdialog.model.Notice("AppRater-Dialog", "https://github.com/Lars3n95/AppRater-Dialog", "Copyright 2017 Lars Fessen", new ApacheSoftwareLicense20()));
        notices.addNotice(new de.psdev.licensesdialog.model.Notice("glide", "https://github.com/bumptech/glide", "License for everything not in third_party and not otherwise marked:\n\nCopyright 2014 Google, Inc. All rights reserved.\n\nRedistribution and use in source and binary forms, with or without modification, are\npermitted provided that the following conditions are met:\n\n   1. Redistributions of source code must retain the above copyright notice, this list of\n         conditions and the following disclaimer.\n\n   2. Redistributions in binary form must reproduce the above copyright notice, this list\n         of conditions and the following disclaimer in the documentation and/or other materials\n         provided with the distribution.\n\nTHIS SOFTWARE IS PROVIDED BY GOOGLE, INC. ``AS IS'' AND ANY EXPRESS OR IMPLIED\nWARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND\nFITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL GOOGLE, INC. OR\nCONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR\nCONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR\nSERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON\nANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING\nNEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF\nADVISED OF THE POSSIBILITY OF SUCH DAMAGE.\n\nThe views and conclusions contained in the software and documentation are those of the\nauthors and should not be interpreted as representing official policies, either expressed\nor implied, of Google, Inc.\n---------------------------------------------------------------------------------------------\nLicense for third_party/disklrucache:\n\nCopyright 2012 Jake Wharton\nCopyright 2011 The Android Open Source Project\n\nLicensed under the Apache License, Version 2.0 (the \"License\");\nyou may not use this file except in compliance with the License.\nYou may obtain a copy of the License at\n\n   http://www.apache.org/licenses/LICENSE-2.0\n\nUnless required by applicable law or agreed to in writing, software\ndistributed under the License is distributed on an \"AS IS\" BASIS,\nWITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\nSee the License for the specific language governing permissions and\nlimitations under the License.\n---------------------------------------------------------------------------------------------\nLicense for third_party/gif_decoder:\n\nCopyright (c) 2013 Xcellent Creations, Inc.\n\nPermission is hereby granted, free of charge, to any person obtaining\na copy of this software and associated documentation files (the\n\"Software\"), to deal in the Software without restriction, including\nwithout limitation the rights to use, copy, modify, merge, publish,\ndistribute, sublicense, and/or sell copies of the Software, and to\npermit persons to whom the Software is furnished to do so, subject to\nthe following conditions:\n\nThe above copyright notice and this permission notice shall be\nincluded in all copies or substantial portions of the Software.\n\nTHE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND,\nEXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF\nMERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND\nNONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE\nLIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION\nOF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION\nWITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.\n---------------------------------------------------------------------------------------------\nLicense for third_party/gif_encoder/AnimatedGifEncoder.java and\nthird_party/gif_encoder/LZWEncoder.java:\n\nNo copyright asserted on the source code of this class. May be used for any\npurpose, however, refer to the Unisys LZW patent for restrictions on use of\nthe associated LZWEncoder class. Please forward any corrections to\nkweiner@fmsware.com.\n\n-----------------------------------------------------------------------------\nLicense for third_party/gif_encoder/NeuQuant.java\n\nCopyright (c) 1994 Anthony Dekker\n\nNEUQUANT Neural-Net quantization algorithm by Anthony Dekker, 1994. See\n\"Kohonen neural networks for optimal colour quantization\" in \"Network:\nComputation in Neural Systems\" Vol. 5 (1994) pp 351-367. for a discussion of\nthe algorithm.\n\nAny party obtaining a copy of these files from the author, directly or\nindirectly, is granted, free of charge, a full and unrestricted irrevocable,\nworld-wide, paid up, royalty-free, nonexclusive right and license to deal in\nthis software and documentation files (the \"Software\"), including without\nlimitation the rights to use, copy, modify, merge, publish, distribute,\nsublicense, and/or sell copies of the Software, and to permit persons who\nreceive copies from any such party to do so, with the only requirement being\nthat this copyright notice remain intact.", new ApacheSoftwareLicense20()));
        notices.addNotice(new de.psdev.licensesdialog.model.Notice("Android Support Libraries", "https://developer.android.com/topic/libraries/support-library/index.html", "Copyright (C) 2013 The Android Open Source Project", new ApacheSoftwareLicense20()));
        notices.addNotice(new de.psdev.licensesdialog.model.Notice("FloatingActionButton", "https://github.com/Clans/FloatingActionButton", "Copyright 2015 Dmytro Tarianyk\n\nLicensed under the Apache License, Version 2.0 (the \"License\");\nyou may not use this file except in compliance with the License.\nYou may obtain a copy of the License at\n\n   http://www.apache.org/licenses/LICENSE-2.0\n\nUnless required by applicable law or agreed to in writing, software\ndistributed under the License is distributed on an \"AS IS\" BASIS,\nWITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\nSee the License for the specific language governing permissions and\nlimitations under the License.", new ApacheSoftwareLicense20()));
        new de.psdev.licensesdialog.LicensesDialog.Builder(this).setNotices(notices).setIncludeOwnLicense(true).build().show();
    }

    /**
     * Refreshes the timers first because the gate reads them. It loads a banner only when none is
     * loaded, more than 45 s have passed since the saved time and more than 15 s since the last
     * reload. For example, saved 60 s ago and reloaded 10 s ago means no load here. It then starts
     * polling.
     */
    public void setupAds() {

        updateAdTimers();
        adContainer = findViewById(R.id.adViewContainer);
        adLoader = (AdLoader) getApplication();
        if (!adLoader.hasLoadedAd() && secondsSinceSave > 45 && secondsSinceAdReload > 15) {
            adLoader.loadBannerAds(adContainer);
        }
        scheduleAdReload();
    }

    /**
     * Builds a fresh Handler on the calling thread's looper and runs the task at once. While no
     * banner is loaded, the task re-posts itself every second. When a banner is ready, it posts
     * the show to the main looper and stops re-posting.
     */
    public void scheduleAdReload() {

        // The earlier handler's pending tick would otherwise post onto the new one and run a
        // second polling chain.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = new Handler();
        adReloadTask = new Runnable() {
            public void run() {

                try {
                    if (!adLoader.hasLoadedAd()) {
                        // Starting from 1, fifteen one-second re-posts bring the counter to 16.
                        // The next run requests a new banner and waits 3 s before checking again.
                        if (reloadCounter < 16) {
                            reloadCounter = reloadCounter + 1;
                            handler.postDelayed(adReloadTask, 1000);
                        } else {
                            adLoader.loadBannerAds(adContainer);
                            reloadCounter = 1;
                            handler.postDelayed(adReloadTask, 3000);
                        }
                    } else {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                if (active) {
                                    adLoader.showBanner(adContainer);
                                }
                                // Clears whatever is still queued on this handler.
                                handler.removeCallbacksAndMessages(null);
                            }
                        });
                        // After a banner is ready, the same time gates as setupAds decide whether
                        // to request a further banner load in the background.
                        updateAdTimers();
                        if (secondsSinceSave > 45 && secondsSinceAdReload > 15) {
                            adLoader.loadBannerAds(adContainer);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Runs synchronously instead of posting, so the first check happens inside onCreate or
        // onResume.
        adReloadTask.run();
    }

    /**
     * Parses both stored timestamps and the current time with the shared pattern, then converts
     * the gaps to seconds. Both parses sit in one try, so if the saved time fails to parse, the
     * reload time is not parsed either. A timer whose timestamp is missing or unparseable keeps
     * its previous value. The gates in setupAds and scheduleAdReload therefore stay closed until
     * both values exist. This class only reads these preferences.
     */
    public void updateAdTimers() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        String savedDate = preferences.getString("SAVEDDATENTIME", "");
        String adReloadDate = preferences.getString("ADRELOADEDDATENTIME", "");
        Date savedDateToDate = null, adReloadDateToDate = null;
        try {
            savedDateToDate = dateFormat.parse(savedDate);
            adReloadDateToDate = dateFormat.parse(adReloadDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String currentDate = currentTimestamp();
        Date currentDateToDate = null;
        try {
            currentDateToDate = dateFormat.parse(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (currentDateToDate != null && savedDateToDate != null) {
            try {
                secondsSinceSave = secondsBetween(currentDateToDate, savedDateToDate);
            } catch (Exception e) {
                secondsSinceSave = 0;
            }
        }

        if (currentDateToDate != null && adReloadDateToDate != null) {
            try {
                secondsSinceAdReload = secondsBetween(currentDateToDate, adReloadDateToDate);
            } catch (Exception e) {
                secondsSinceAdReload = 0;
            }
        }
    }

    //endregion

    //region Activity Life Cycles
    @Override
    public void onBackPressed() {
        // A back press with the drawer open only closes the drawer. It does not count toward the
        // interstitial counter.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // This recomputes showInterstitial, so the checks below use this press's count. When
            // an ad is shown, finish() is not called here; the ad listeners in
            // setupInterstitialAds end the activity. The secondary Google unit gets its listener
            // only after the primary's onAdFailedToLoad(int) callback has run.
            incrementInterstitialCount();
            // Units are tried in a fixed order: primary Google, then secondary Google, then
            // Facebook. The first one that is loaded is shown, and only when showInterstitial is
            // true.
            if (googleInterstitial.isLoaded() && showInterstitial) {
                googleInterstitial.show();
            } else if (googleInterstitialSecondary.isLoaded() && showInterstitial) {
                googleInterstitialSecondary.show();
            } else if (facebookInterstitial.isAdLoaded() && showInterstitial) {
                facebookInterstitial.show();
            } else {
                finish();
            }
        }
    }

    /**
     * Builds the screen for the category in the intent extras. initViews must run first because it
     * sets preferences, category and the views that setupAds and the branches below use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_grid_view);
        // Locks the screen to portrait, so rotation does not recreate the activity or repeat the
        // loads below.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Creates a queue owned by this activity for the album and feedback requests, so
        // cancelRequests affects only this screen.
        requestQueue = Volley.newRequestQueue(this);
        active = true;
        initViews();
        setupAds();
        setupInterstitialAds();
        if (category.equals("disclaimer")) {
            ((RelativeLayout) findViewById(R.id.disclaimer)).setVisibility(View.VISIBLE);
        } else if (category.equals("favorite")) {
            Set<String> favoriteSet = new HashSet<>();
            // getStringSet returns null when no favorites were ever saved, so the empty HashSet
            // above is replaced and null is checked next.
            favoriteSet = preferences.getStringSet("FAVORITES", null);
            if (favoriteSet == null || favoriteSet.size() == 0) {
                ((LinearLayout) findViewById(R.id.no_favorite_section)).setVisibility(View.VISIBLE);
            } else {
                ArrayList<String> favoriteList = new ArrayList<>();
                favoriteList.addAll(favoriteSet);
                for (int i = 0; i < favoriteList.size(); i++) {
                    // Favorites carry only the stored ID. Title, view count and the uhd field are
                    // left empty. The grid order follows the set's iteration order, which a Set
                    // does not define.
                    albums.add(new Album(favoriteList.get(i), "", "", ""));
                }
                try {
                    // The span count is a string resource parsed as an integer. A non-numeric
                    // value throws, which is caught here, and the grid stays without an adapter.
                    albumRecycler.setLayoutManager(new GridLayoutManager(this, Integer.valueOf(getResources().getString(R.string.span_count))));
                    albumAdapter = new AlbumAdapter(this, albums);
                    albumRecycler.setAdapter(albumAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (category.equals("settings")) {
            // The settings panel is shown and only the cache section is wired. No albums are
            // loaded for this category.
            settingsContainer.setVisibility(View.VISIBLE);
            setupCacheSection();
        } else {
            loadAlbums();
        }
    }

    /**
     * The sort and reload menu appears only for server-backed categories. The three local screens
     * get just the inherited menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!category.equals("disclaimer") && !category.equals("favorite") && !category.equals("settings")) {
            getMenuInflater().inflate(R.menu.grid_activity_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cleanup relies on setupAds having set adLoader, adContainer and handler in onCreate.
        // Clearing the handler stops any polling that is still queued.
        active = false;
        dismissRatingDialog();
        cancelRequests();
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
        }
        adLoader.clearLayout(adContainer);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same interstitial chain as onBackPressed, including the counter increment, so
                // both ways of leaving share one count.
                incrementInterstitialCount();
                if (googleInterstitial.isLoaded() && showInterstitial) {
                    googleInterstitial.show();
                } else if (googleInterstitialSecondary.isLoaded() && showInterstitial) {
                    googleInterstitialSecondary.show();
                } else if (facebookInterstitial.isAdLoaded() && showInterstitial) {
                    facebookInterstitial.show();
                } else {
                    finish();
                }
                break;
            case R.id.options_reload:
                // Reload keeps the current sortOrder. The other items change the order first and
                // then refresh.
                refreshAlbums();
                break;
            case R.id.latest_old:
                // sortOrder is assigned even when refreshAlbums skips because a load is running.
                // The next load then uses the new value.
                sortOrder = "latest";
                refreshAlbums();
                break;
            case R.id.old_latest:
                sortOrder = "old";
                refreshAlbums();
                break;
            case R.id.options_shuffle:
                sortOrder = "shuffle";
                refreshAlbums();
                break;
            case R.id.most_download:
                sortOrder = "downloads";
                refreshAlbums();
                break;
            case R.id.most_viewed:
                sortOrder = "views";
                refreshAlbums();
                break;
            case R.id.most_favorite:
                sortOrder = "favorites";
                refreshAlbums();
                break;
            case R.id.todays_hit:
                sortOrder = "todays";
                refreshAlbums();
                break;
            case R.id.weekly_hit:
                sortOrder = "weekly";
                refreshAlbums();
                break;
            case R.id.monthly_hit:
                sortOrder = "monthly";
                refreshAlbums();
                break;
            case R.id.sixmonths_hit:
                sortOrder = "6months";
                refreshAlbums();
                break;
            case R.id.yearly_hit:
                sortOrder = "yearly";
                refreshAlbums();
                break;
        }
        // Returns the inherited result for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The polling chain is stopped and the banner layout cleared whenever the screen leaves
        // the foreground. onResume starts both again.
        active = false;
        dismissRatingDialog();
        adLoader.clearLayout(adContainer);
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // onResume also runs right after onCreate, so this replaces the polling that setupAds
        // scheduled.
        scheduleAdReload();
    }
    //endregion

    //region Custom Functions
    public void openpolicies(View v) {
        // Opens the policy page through whatever app handles ACTION_VIEW for that address.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://wallpapers.example/privacypolicy.html")));

    }

    /**
     * Makes the whole cache row clickable to clear the cache, then shows the current size once.
     */
    public void setupCacheSection() {
        cacheContainer = findViewById(R.id.cachecontainer);
        cacheContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearCache(CatGridViewActivity.this);
            }
        });
        updateCacheSize();
    }

    /**
     * Precondition: the launching intent must carry extras with a "CAT" string. Later code calls
     * category.equals with no null check. "TITLE" is optional.
     */
    public void initViews() {
        active = true;
        intent = getIntent();
        extras = intent.getExtras();
        albumRecycler = (RecyclerView) findViewById(R.id.recycler_view);
        sortNameView = findViewById(R.id.trend_sortname_cat_name);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The app label is the default title. The "TITLE" extra below replaces it only when
            // present and not empty. The favorites and disclaimer intents built in this class pass
            // no title.
            getSupportActionBar().setTitle(getResources().getString(R.string.app_label));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        preferences = getSharedPreferences(getString(R.string.pref_label), MODE_PRIVATE);
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_drawer);
        settingsContainer = findViewById(R.id.settings_container);
        homeOption = findViewById(R.id.options_home);
        favoritesOption = findViewById(R.id.options_favorites);
        suggestionOption = findViewById(R.id.options_suggestion);
        shareAppOption = findViewById(R.id.options_share_app);
        rateAppOption = findViewById(R.id.options_rate_app);
        disclaimerOption = findViewById(R.id.options_disclaimer);
        settingsOption = findViewById(R.id.options_settings);
        category = extras.getString("CAT");
        title = extras.getString("TITLE");
        if (getSupportActionBar() != null && title != null && !title.equals("")) {
            toolbar.setTitle(title);
        }
        refreshLayout = findViewById(R.id.view_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Pulls on the disclaimer and favorites screens just stop the spinner. Settings is
                // not excluded here, so a pull there goes through refreshAlbums.
                if (category.equals("disclaimer") || category.equals("favorite")) {
                    refreshLayout.setRefreshing(false);
                } else {
                    refreshAlbums();
                }
            }
        });
        // Must run after category and preferences are set, because the listeners and the
        // rate-entry visibility read them.
        setupOptionListeners();
    }

    public void setupOptionListeners() {

        // Highlights the drawer entry that matches the current screen.
        if (category.equals("favorite")) {
            favoritesOption.setBackgroundColor(Color.parseColor("#33ffffff"));
        }
        if (category.equals("disclaimer")) {
            disclaimerOption.setBackgroundColor(Color.parseColor("#33ffffff"));
        }

        homeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home just finishes, returning to whatever activity is below this one.
                finish();
            }
        });

        favoritesOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new instance of this activity for favorites on top of the current one.
                // If this already is the favorites screen, it only closes the drawer.
                if (!category.equals("favorite")) {
                    Intent i = new Intent(CatGridViewActivity.this, CatGridViewActivity.class);
                    Bundle b = new Bundle();
                    b.putString("CAT", "favorite");
                    i.putExtras(b);
                    startActivity(i);
                } else {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                }
            }
        });

        suggestionOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address comes from a string resource and the subject is the app name. A
                // chooser lets the user pick the mail app.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", getString(R.string.mail_id), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Feedback:\n\n");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        // Shares the text from the app_share resource as plain text through the system send
        // intent.
        shareAppOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_share));
                i.setType("text/plain");
                startActivity(i);
            }
        });

        // The rate entry stays hidden once "SHOWRATINGDIALOG" has been set to false by a rating
        // selection.
        rateAppOption.setVisibility((!preferences.getBoolean("SHOWRATINGDIALOG", true)) ? View.GONE : View.VISIBLE);
        rateAppOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built only when a network is available and the flag is still set.
                // Otherwise a toast reports no connection.
                if (isNetworkAvailable() && preferences.getBoolean("SHOWRATINGDIALOG", true)) {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }

                    ratingDialog = new RatingDialog.Builder(CatGridViewActivity.this)
                            .threshold(5.0F)
                            .feedbackTextColor(R.color.black)
                            .negativeButtonTextColor(R.color.black)
                            .titleTextColor(R.color.black)
                            .positiveButtonTextColor(R.color.black)
                            .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                                // Selecting any rating clears the flag and hides the entry, so the
                                // dialog can't be reopened from this drawer afterwards.
                                @Override
                                public void onRatingSelected(float rating, boolean thresholdCleared) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("SHOWRATINGDIALOG", false);
                                    editor.apply();
                                    rateAppOption.setVisibility(View.GONE);
                                }
                            })
                            .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {

                                @Override
                                public void onFormSubmitted(final String result) {
                                    // Sends the submitted text as the "feedback" POST parameter.
                                    // The success listener shows a toast and errors are dropped
                                    // without notice. The TAG tag lets onDestroy cancel a pending
                                    // send.
                                    feedbackRequest = new StringRequest(Request.Method.POST, getString(R.string.user_feedback), new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String s) {
                                            try {
                                                Toast.makeText(CatGridViewActivity.this, "Thank You for your Feedback!", Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {

                                        }
                                    }) {
                                        @Override
                                        protected Map<String, String> getParams() {
                                            Map<String, String> params = new HashMap<String, String>();
                                            params.put("feedback", result);
                                            return params;
                                        }
                                    };
                                    feedbackRequest.setShouldCache(false);
                                    feedbackRequest.setTag(TAG);
                                    requestQueue.add(feedbackRequest);

                                }
                            })
                            .build();


                    // Click handlers already run on the UI thread, where runOnUiThread runs the
                    // action immediately.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ratingDialog.show();
                        }
                    });
                } else {
                    try {
                        Toast.makeText(CatGridViewActivity.this, "Device not connected to Internet", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        disclaimerOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as favorites: it opens a disclaimer instance of this activity
                // unless this already is one.
                if (!category.equals("disclaimer")) {
                    Intent i = new Intent(CatGridViewActivity.this, CatGridViewActivity.class);
                    Bundle b = new Bundle();
                    b.putString("CAT", "disclaimer");
                    i.putExtras(b);
                    startActivity(i);
                } else {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                }
            }
        });

        settingsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings opens a separate SettingsActivity, not the "settings" category of this
                // one.
                Intent i = new Intent(CatGridViewActivity.this, SettingsActivity.class);
                startActivity(i);
            }
        });
        loadMoreApps();

    }

    public void loadMoreApps() {
        // A new list and recycler lookup on each call, so a retry after an error starts from an
        // empty list.
        moreApps = new ArrayList<>();
        moreAppsRecycler = (RecyclerView) findViewById(R.id.more_apps_recyclerview);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, getString(R.string.moreapps_url), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Objects without "id" are skipped. A missing "name" falls back to the ID, and a
                // missing "package_name" becomes an empty string. A malformed element is printed
                // and skipped, and the loop continues.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        if (jsonObject.has("id")) {
                            if (jsonObject.has("name")) {
                                if (jsonObject.has("package_name")) {
                                    moreApps.add(new Category(jsonObject.getString("id"), jsonObject.getString("name"), jsonObject.getString("package_name")));
                                } else {
                                    moreApps.add(new Category(jsonObject.getString("id"), jsonObject.getString("name"), ""));
                                }
                            } else {
                                if (jsonObject.has("package_name")) {
                                    moreApps.add(new Category(jsonObject.getString("id"), jsonObject.getString("id"), jsonObject.getString("package_name")));
                                } else {
                                    moreApps.add(new Category(jsonObject.getString("id"), jsonObject.getString("id"), ""));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An empty result leaves the more-apps heading hidden and no adapter attached.
                if (moreApps.size() != 0) {
                    try {
                        moreAppsRecycler.setLayoutManager(new LinearLayoutManager(CatGridViewActivity.this));
                        moreAppsAdapter = new CategoryAdapter(CatGridViewActivity.this, moreApps, "more_apps");
                        moreAppsRecycler.setAdapter(moreAppsAdapter);
                        moreAppsRecycler.setNestedScrollingEnabled(false);
                        ((LinearLayout) findViewById(R.id.more_apps_text)).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Retries by calling loadMoreApps again while the shared retryCount is below 10.
                // After that, failures are ignored.
                if (retryCount < 10) {
                    retryCount += 1;
                    try {
                        loadMoreApps();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        jsonArrayRequest.setShouldCache(false);
        // Goes to the RequestManager queue, not requestQueue, and carries no tag.
        RequestManager.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Posts the category and sort order to the server and appends the parsed albums, then rebuilds
     * the grid. It does not clear albums itself; refreshAlbums does that before calling it. It
     * shows the spinner and sets loading until a response or error arrives.
     */
    public void loadAlbums() {
        loading = true;
        refreshLayout.setRefreshing(true);
        categoryRequest = new StringRequest(Request.Method.POST, getString(R.string.serv_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A body that is not a JSON array throws here and is caught by the outer
                    // catch. The spinner and loading are then reset, but the grid is unchanged.
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (jsonObject.has("id")) {
                                // Only "id" is required. A missing "catname" becomes an empty
                                // string, a missing "viewcount" becomes "1000", and a missing
                                // "uhd" becomes an empty string. Each of the eight branches covers
                                // one combination of the three optional keys.
                                if (jsonObject.has("catname")) {
                                    if (jsonObject.has("viewcount")) {
                                        if (jsonObject.has("uhd")) {
                                            albums.add(new Album(jsonObject.getString("id"), jsonObject.getString("catname"), jsonObject.getString("viewcount"), jsonObject.getString("uhd")));
                                        } else {
                                            albums.add(new Album(jsonObject.getString("id"), jsonObject.getString("catname"), jsonObject.getString("viewcount"), ""));
                                        }
                                    } else {
                                        if (jsonObject.has("uhd")) {
                                            albums.add(new Album(jsonObject.getString("id"), jsonObject.getString("catname"), "1000", jsonObject.getString("uhd")));
                                        } else {
                                            albums.add(new Album(jsonObject.getString("id"), jsonObject.getString("catname"), "1000", ""));
                                        }
                                    }
                                } else {
                                    if (jsonObject.has("viewcount")) {
                                        if (jsonObject.has("uhd")) {
                                            albums.add(new Album(jsonObject.getString("id"), "", jsonObject.getString("viewcount"), jsonObject.getString("uhd")));
                                        } else {
                                            albums.add(new Album(jsonObject.getString("id"), "", jsonObject.getString("viewcount"), ""));
                                        }
                                    } else {
                                        if (jsonObject.has("uhd")) {
                                            albums.add(new Album(jsonObject.getString("id"), "", "1000", jsonObject.getString("uhd")));
                                        } else {
                                            albums.add(new Album(jsonObject.getString("id"), "", "1000", ""));
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The spinner and loading are reset for any answer, so an empty one still lets a
                // later refresh load again; the grid and label change only when albums were added.
                refreshLayout.setRefreshing(false);
                loading = false;
                if (albums.size() != 0) {
                    try {
                        // A new layout manager and adapter are set on every non-empty response,
                        // instead of notifying the existing adapter. The label is updated only
                        // here.
                        albumRecycler.setLayoutManager(new GridLayoutManager(CatGridViewActivity.this, Integer.valueOf(getResources().getString(R.string.span_count))));
                        albumAdapter = new AlbumAdapter(CatGridViewActivity.this, albums);
                        albumRecycler.setAdapter(albumAdapter);
                        updateTitle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clears the spinner and loading before retrying, and loadAlbums sets both again
                // for the new attempt.
                refreshLayout.setRefreshing(false);
                loading = false;
                // Retries while the shared retryCount is below 5. Later failures show a Snackbar
                // whose Retry action goes through refreshAlbums.
                if (retryCount < 5) {
                    retryCount += 1;
                    try {
                        loadAlbums();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // In Volley, NoConnectionError extends NetworkError, so a no-connection
                    // failure takes this first branch. Error types not listed, such as
                    // authentication failures, show no message.
                    if (error instanceof NetworkError) {
                        Snackbar.make(albumRecycler, "Network not Available. Please Check Internet Connection!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                refreshAlbums();
                            }
                        }).show();
                    } else if (error instanceof ServerError) {
                        Snackbar.make(albumRecycler, "Server might be down. Please Try Again after few minutes!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                refreshAlbums();
                            }
                        }).show();
                    } else if (error instanceof ParseError) {
                        Snackbar.make(albumRecycler, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                refreshAlbums();
                            }
                        }).show();
                    } else if (error instanceof NoConnectionError) {
                        Snackbar.make(albumRecycler, "Network not Available. Please Try Again!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                refreshAlbums();
                            }
                        }).show();
                    } else if (error instanceof TimeoutError) {
                        Snackbar.make(albumRecycler, "Something went wrong. Please Try Again!", Snackbar.LENGTH_LONG).setAction("Retry!", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                refreshAlbums();
                            }
                        }).show();
                    }
                }
            }
        }) {
            // Volley calls this when it builds the request body, so category and sortOrder are
            // read at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("cat", category);
                params.put("sort", sortOrder);
                return params;
            }
        };
        // Caching is off, so each refresh and sort change reaches the server.
        categoryRequest.setShouldCache(false);
        categoryRequest.setTag(TAG);
        requestQueue.add(categoryRequest);
    }

    public void updateTitle() {
        String str = "";
        sortNameView.setVisibility(View.VISIBLE);
        // Maps each sort key set by the menu, plus the default "random", to a label.
        switch (sortOrder) {
            case "old":
                str = "OLDEST";
                break;
            case "latest":
                str = "RECENT";
                break;
            case "shuffle":
                str = "SHUFFLED";
                break;
            case "downloads":
                str = "Most Downloaded";
                break;
            case "views":
                str = "Most Viewed";
                break;
            case "favorites":
                str = "Most Favorited";
                break;
            case "todays":
                str = "Todays Hit";
                break;
            case "weekly":
                str = "Weekly Hit";
                break;
            case "monthly":
                str = "Monthly Hit";
                break;
            case "6months":
                str = "Six Months Hit";
                break;
            case "yearly":
                str = "Yearly Hit";
                break;
            case "random":
                str = "RECOMMENDED";
                break;
            // An unknown key returns without setting text, but the view has already been made
            // visible above.
            default:
                return;
        }
        sortNameView.setText(str);
    }

    public void refreshAlbums() {
        // When a load is running, only the spinner started by the pull gesture is stopped. The
        // request already in flight is left alone.
        if (!loading) {
            if (albums.size() != 0) {
                // Tells the adapter the old rows are gone before the list is cleared, so the grid
                // does not read removed entries.
                albumAdapter.notifyItemRangeRemoved(0, albums.size());
            }
            loading = true;
            albums.clear();
            loadAlbums();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    public void setupInterstitialAds() {
        loadInterstitialCounter();
        // Reads the counter first, so showInterstitial already reflects whether the next press
        // would match. The Facebook unit is created with the placement ID from resources.
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, getString(R.string.facebook_interstitial));
        // Of this listener's callbacks only onInterstitialDismissed acts: it finishes the activity.
        facebookInterstitial.setAdListener(new com.facebook.ads.InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {

            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                finish();
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {

            }

        });
        // The primary unit uses the activity context and the secondary unit the application
        // context. Both take their unit IDs from resources.
        googleInterstitial = new InterstitialAd(this);
        googleInterstitial.setAdUnitId(getString(R.string.google_interstitial));
        googleInterstitialSecondary = new InterstitialAd(getApplicationContext());
        googleInterstitialSecondary.setAdUnitId(getString(R.string.google_interstitial_sec));
        // Primary callback onAdClosed() finishes the activity. onAdFailedToLoad(int) attaches the secondary unit's
        // listener, so the secondary has no listener until then.
        googleInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                CatGridViewActivity.this.finish();
            }

            @Override
            public void onAdFailedToLoad(int i) {

                // Initializes the Mobile Ads SDK with the app ID from resources each time the
                // primary unit fails to load.
                com.google.android.gms.ads.MobileAds.initialize(CatGridViewActivity.this.getApplicationContext(), CatGridViewActivity.this.getString(R.string.google_app_ad_id));

                // The secondary's onAdClosed() finishes the activity. Its onAdFailedToLoad(int) loads the Facebook unit
                // again.
                googleInterstitialSecondary.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        finish();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {

                        facebookInterstitial.loadAd();
                    }
                });

            }
        });
        // Loading starts only after the listeners are attached, so a primary failure can attach
        // the secondary unit's listener.
        loadInterstitialAds();


    }

    public Bundle buildAdRequestExtras() {
        Bundle extra = new Bundle();
        // The AdMob network extra that asks for non-personalized ads. loadInterstitialAds attaches
        // it when consent is non-personalized or unknown.
        extra.putString("npa", "1");
        return extra;
    }

    public void loadInterstitialCounter() {

        // Predicts the next press: it checks whether the stored count plus one appears in
        // adtoshow. For example, stored 2 with "3" in the array sets showInterstitial to true. It
        // never sets the flag to false.
        interstitialCount = String.valueOf(preferences.getInt("INTERSTITIALAD", 0));
        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            if (getResources().getStringArray(R.array.adtoshow)[i].equals(String.valueOf(Integer.valueOf(interstitialCount) + 1))) {
                showInterstitial = true;
                break;
            }
        }

    }

    public void incrementInterstitialCount() {
        SharedPreferences.Editor editor = preferences.edit();
        // Increments the stored count and applies it. apply updates the in-memory preferences at
        // once, so the read on the following lines already sees the new value.
        int counter = preferences.getInt("INTERSTITIALAD", 0);
        counter = counter + 1;
        editor.putInt("INTERSTITIALAD", counter);
        editor.apply();
        interstitialCount = String.valueOf(preferences.getInt("INTERSTITIALAD", 0));
        // At 200 or more, the stored count goes back to 0, but interstitialCount keeps the value
        // just reached for the match below. For example, 199 becomes 200, is matched as "200", and
        // is then stored as 0.
        if (Integer.valueOf(interstitialCount) >= 200) {
            editor.putInt("INTERSTITIALAD", 0);
            editor.apply();
        }
        // Ends true only when some entry equals the count, because each mismatch sets false and a
        // match breaks out. For example, count 5 with entries "5" and "10" gives true, and count 6
        // gives false. An empty array leaves the previous value.
        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            if (getResources().getStringArray(R.array.adtoshow)[i].equals(interstitialCount)) {
                showInterstitial = true;
                break;
            } else {
                showInterstitial = false;
            }
        }

    }
    //endregion
}

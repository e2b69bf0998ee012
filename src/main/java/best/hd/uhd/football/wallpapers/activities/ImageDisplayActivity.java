/*
 * Shows a swipeable pager of album images passed in by the launching intent, and lets the user
 * favorite, save, share, set-as or zoom the current one. The save, share and set-as buttons go
 * through downloadImage, which either reuses a copy already in the gallery folder or downloads the
 * full HD or 4K file behind a loading dialog. The finished bitmap is written to the gallery
 * folder, or to a cache file that handleAction hands to other apps through a FileProvider. A
 * counter kept in SharedPreferences and matched against a resource array decides when an
 * interstitial is shown before an action or exit, and a handler loop polls the application's
 * AdLoader for a banner. View, favorite and download counts are POSTed to server URLs with Volley,
 * and onCreate must run initViews first because it loads the prefs, albums and dialogs that every
 * later step uses.
 */
package best.hd.uhd.football.wallpapers.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import best.hd.uhd.football.wallpapers.BasicImageDownloader;
import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.adapters.ImagePagerAdapter;
import best.hd.uhd.football.wallpapers.application.AdLoader;
import best.hd.uhd.football.wallpapers.hacky.HackyViewPager;
import best.hd.uhd.football.wallpapers.models.Album;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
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

/**
 * The hosting application object must be an AdLoader, since setupAdContainer casts
 * getApplication() to it. The launching intent must carry the extras that initViews reads.
 */
public class ImageDisplayActivity extends AppCompatActivity {

    File currentFile;
    /**
     * loadingDialog shows download progress, and dismissing it marks the download cancelled.
     * selectionDialog offers the 4K and full HD choices. Both are created once in initViews and
     * reused for every image.
     */
    Dialog loadingDialog, selectionDialog;
    ProgressBar progressBar;
    /**
     * Rows of selectionDialog. Their click listeners are replaced by each downloadImage or
     * showImageOptions call, so a tap runs whatever the last caller set.
     */
    LinearLayout uhdOption, fhdOption ;
    /**
     * Labels in selectionDialog. loadImageSizes fills them with file sizes, and the dialog's
     * dismiss listener resets them to plain text.
     */
    TextView uhdText, fhdText;
    Toolbar toolbar;

    SharedPreferences prefs;
    BasicImageDownloader downloader;

    ImageView favoriteIcon;
    /**
     * Server URL of the file to fetch or zoom, built as img_path or qhd_img_path plus the album id
     * and .jpg. It is set just before each download or openPinchZoom, which forwards it as PATH.
     */
    String imagePath;


    TextView  uhdLabel;

    /**
     * Gallery file for the current image and quality, named
     * Pictures/<foldername>/<id>_<quality>.jpg. downloadImage sets it before any download starts
     * and saveBitmapToFile writes to it later, so those two steps must keep that order.
     */
    File targetFile;
    RelativeLayout adContainer;

    /**
     * Primary and secondary Google interstitials plus a Facebook one. Every show path tries them
     * in this order and uses the first one that has loaded.
     */
    InterstitialAd interstitialAd, interstitialAdSecondary;
    com.facebook.ads.InterstitialAd facebookAd;
    /**
     * Each request is built as an anonymous subclass and tagged TAG, so cancelRequests can drop
     * all of them together.
     */
    StringRequest fullHdSizeRequest, uhdSizeRequest, viewCountRequest, favCountRequest, downloadCountRequest;
    RequestQueue requestQueue;

    AdLoader adLoader;
    Handler adHandler;
    /**
     * adReloadTask reposts itself on adHandler to poll adLoader until a banner is loaded;
     * scheduleAdReload builds both.
     */
    Runnable adReloadTask;

    /**
     * Position of the image to open first. It starts as IMAGENUM from the intent and is replaced
     * by the index whose id matches IMAGEID, if one matches.
     */
    Integer imageIndex;
    String imageId;

    HackyViewPager viewPager;
    /**
     * initViews replaces this list with the one from the intent. Every position field indexes into
     * it.
     */
    ArrayList<Album> albums = new ArrayList<>();
    ImagePagerAdapter pagerAdapter;

    FloatingActionMenu socialMenu;
    FloatingActionButton downloadButton, shareButton, setAsButton, setWallpaperButton, pinchZoomButton;

    /**
     * Album ids the user has favorited. After every change the list is written back to the
     * FAVORITES string set in prefs.
     */
    ArrayList<String> favorites = new ArrayList<>();
    /**
     * The loading dialog's dismiss listener sets this to true, and each button and onResume reset
     * it. A completed download is dropped while it is true.
     */
    boolean downloadCancelled = false;
    /**
     * Pager position of the image every action works on. onPageSelected keeps it in step with the
     * pager.
     */
    Integer currentPosition = 0;
    /**
     * Latest percent reported by the downloader. It is held in a field so the posted Runnable can
     * read it.
     */
    int downloadProgress = 0;
    /**
     * Either fhd or uhd, set by the selection dialog or by the no-choice branch of downloadImage.
     * It keeps its last value across images, and handleAction uses it to pick the _fhd or _uhd
     * suffix.
     */
    String quality = "fhd";
    boolean isPageChanging = false;

    /**
     * String copy of the stored INTERSTITIALAD counter, refreshed by updateAdToShow and
     * incrementInterstitialCount.
     */
    String interstitialCount = "";
    /**
     * Whether the next ad-gated step should show an interstitial. It is derived from the counter
     * and the adtoshow array.
     */
    boolean showInterstitial = false;


    /**
     * True from onCreate or onResume until onPause or onDestroy. The banner is only shown while it
     * is true.
     */
    private boolean isVisible = false;


    /**
     * Tag put on every Volley request, so cancelRequests can drop all of them at once.
     */
    private static String TAG = ImageDisplayActivity.class.getSimpleName();


    /**
     * Counts poll ticks since the last banner load attempt and runs from 1 to 16; see
     * scheduleAdReload.
     */
    int adReloadAttempts = 1;
    /**
     * Seconds since the SAVEDDATENTIME and ADRELOADEDDATENTIME timestamps, refreshed by
     * computeAdTimes. Each one keeps its last value when its timestamp can't be parsed.
     */
    int secondsSinceSaved = 0;
    int secondsSinceReload = 0;


    Intent intent;
    /**
     * The launching intent's extras bundle. openPinchZoom adds PATH to this same bundle before
     * forwarding it.
     */
    Bundle extras;


    /**
     * Returns the time as dd MMM yyyy HH:mm:ss in the default locale. computeAdTimes parses the
     * same pattern, so the round trip only drops milliseconds.
     */
    private String getCurrentDateTime() {

        //Current Date
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        return sdf.format(cal.getTime());
    }


    /**
     * Loads both Google interstitials with a request that matches the user's ad consent, then
     * loads the Facebook one. setupAds must have created all three objects first. This is called
     * again after each ad closes, so an ad may be ready for the next gated step.
     */
    private void loadAds() {

        ConsentStatus consentStatus = ConsentInformation.getInstance(this).getConsentStatus();
        AdRequest adRequest;
        // UNKNOWN is handled like NON_PERSONALIZED: the npa=1 network extra asks AdMob for
        // non-personalized ads. Any other status skips both Google ads and only loads facebookAd.
        if (consentStatus == ConsentStatus.NON_PERSONALIZED || consentStatus == ConsentStatus.UNKNOWN) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            interstitialAd.loadAd(adRequest);

            // The secondary request gets the same npa extra, here built by createNpaExtras rather
            // than inline.
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, createNpaExtras())
                    .build();
            interstitialAdSecondary.loadAd(adRequest);
        } else if (consentStatus == ConsentStatus.PERSONALIZED) {
            adRequest = new AdRequest.Builder()
                    .build();

            interstitialAd.loadAd(adRequest);

            adRequest = new AdRequest.Builder()
                    .build();
            interstitialAdSecondary.loadAd(adRequest);
        }

        facebookAd.loadAd();
    }


    /**
     * Returns the whole seconds from date2 to date1, truncated; a zero or negative gap gives 0.
     * For example, 90,500 ms apart gives 90, and a date1 earlier than date2 gives 0.
     */
    private int secondsBetween(Date date1, Date date2) {
        long difference = date1.getTime() - date2.getTime();
        return (difference > 0) ? (int) (difference/1000) : 0;
    }



    /**
     * Creates the three interstitials, attaches the primary's load-failure chain and starts
     * loading. prefs must already be set, because updateAdToShow reads it first.
     */
    public void setupAds() {

        // Decides up front whether the first gated action will show an ad, before any counter
        // increment.
        updateAdToShow();

        facebookAd = new com.facebook.ads.InterstitialAd(this, getString(R.string.facebook_interstitial));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.google_interstitial));

        // The secondary ad is bound to the application context, while the primary is bound to this
        // activity.
        interstitialAdSecondary = new InterstitialAd(getApplicationContext());
        interstitialAdSecondary.setAdUnitId(getString(R.string.google_interstitial_sec));


        // These listeners stay attached only until a show path calls setAdListener with its own
        // listener after showing the ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // If the ad closes while this listener is still attached, the activity ends.
                finish();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                // Initializes the Mobile Ads SDK again with the app id before wiring the fallback.
                MobileAds.initialize(getApplicationContext(), getString(R.string.google_app_ad_id));

                // The secondary ad's listener is attached only after the primary ad fails to load.
                // Its own failure falls through to facebookAd.loadAd().
                interstitialAdSecondary.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        finish();
                    }

                    @Override
                    public void onAdFailedToLoad(int secondaryErrorCode) {
                        facebookAd.loadAd();
                    }
                });

            }
        });


        loadAds();

    }



    /**
     * Builds a new Bundle holding the npa=1 extra for non-personalized AdMob requests on each
     * call.
     */
    public Bundle createNpaExtras() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }



    /**
     * Sets showInterstitial when the stored counter plus one appears in the adtoshow array,
     * because the next gated step increments the counter before checking it. For example, a stored
     * 4 and an array holding 5 mean the first action after opening shows an ad. This method only
     * ever sets true, so an earlier value stays when nothing matches.
     */
    public void updateAdToShow() {

        interstitialCount = String.valueOf(prefs.getInt("INTERSTITIALAD", 0));
        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {

            int adValueToShow = Integer.valueOf(interstitialCount) + 1;

            if (getResources().getStringArray(R.array.adtoshow)[i].equals(String.valueOf(adValueToShow))){
                showInterstitial = true;
                break;
            }

        }

    }


    /**
     * Adds one to the stored counter and recomputes showInterstitial for the new value. Download
     * completion, showImageOptions and exitActivity call it just before they check
     * showInterstitial.
     */
    public void incrementInterstitialCount() {

        SharedPreferences.Editor editor = prefs.edit();

        // apply updates the in-memory prefs at once, so the read on the next line already sees the
        // new value.
        editor.putInt("INTERSTITIALAD", prefs.getInt("INTERSTITIALAD", 0) + 1);
        editor.apply();

        interstitialCount = String.valueOf(prefs.getInt("INTERSTITIALAD", 0));
        // At 200 the stored counter wraps to 0, but interstitialCount keeps "200" for the match
        // below. For example, a stored 199 becomes 200, is written back as 0, and the array is
        // then searched for 200.
        if(Integer.valueOf(interstitialCount) >= 200) {
            editor.putInt("INTERSTITIALAD", 0);
            editor.apply();
        }

        // Each mismatch sets false and a match breaks out of the loop, so the result is true
        // exactly when some entry equals the counter. An empty array leaves showInterstitial
        // unchanged.
        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            if (getResources().getStringArray(R.array.adtoshow)[i].equals(interstitialCount)){
                showInterstitial = true;
                break;
            }
            showInterstitial = false;
        }

    }


    /**
     * Dismisses whichever dialog is showing. Dismissing loadingDialog fires its listener, which
     * marks any running download as cancelled.
     */
    public void dismissDialogs() {

        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        if (selectionDialog != null) {
            if (selectionDialog.isShowing()) {
                selectionDialog.dismiss();
            }
        }
    }


    /**
     * Cancels every queued or running Volley request tagged with TAG. It does nothing before
     * onCreate has created the queue.
     */
    public void cancelRequests() {
        if(requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }


    /**
     * Writes a downloaded bitmap to targetFile, which downloadImage set before the download, and
     * asks the gallery to index it. It also reports a download to the server for currentPosition.
     */
    public void saveBitmapToFile(Bitmap bitmap) {
        sendDownloadCount(currentPosition);


        // targetDir is computed only so the folder can be created; the write itself goes to
        // targetFile.
        File targetDir = null;

        if (Environment.getExternalStorageDirectory() != null) {

            targetDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator);
        } else {
            targetDir = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator);
        }

        if(!targetDir.exists()) {
            targetDir.mkdir();
        }




        // The bitmap is saved as JPEG. The listener then reports either success or an ImageError
        // with a numeric code.
        BasicImageDownloader.writeToDisk(targetFile, bitmap, new BasicImageDownloader.OnBitmapSaveListener() {
                @Override
                public void onBitmapSaved() {
                    try {
                        // Posting to the main looper lets the toast appear whatever thread the
                        // listener runs on.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageDisplayActivity.this, "Image saved as: " + targetFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        Uri uri = Uri.fromFile(targetFile);
                        // The media-scanner broadcast makes the new file show up in gallery apps.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        sendBroadcast(mediaScanIntent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onImageError(BasicImageDownloader.ImageError error) {


                // On any write error, storage permission is requested if missing, before the
                // code-specific message is shown.
                if(!hasStoragePermission()) {
                    ActivityCompat.requestPermissions(ImageDisplayActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }



                    // Code 2 is reported as a file that already exists and code 3 as denied write
                    // permission. Any other code shows nothing.
                    switch (error.getErrorCode()) {

                        case 2:

                            try {
                                // Only this case closes the dialogs.
                                dismissDialogs();

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ImageDisplayActivity.this, "File Already Exist!", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;

                        case 3:

                            try {

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Toast.makeText(ImageDisplayActivity.this, "Grant the permission in Settings.\n\nPermission to Write to Storage Memory is Denied!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            break;



                    }

                }


            }, Bitmap.CompressFormat.JPEG, false);

    }


    /**
     * POSTs imagename=<album id> to favcount_url, and ignores both the reply and any
     * error. albums.get(number) is read when Volley builds the body, not when this method runs.
     */
    public void sendFavoriteCount(final Integer number){

        favCountRequest = new StringRequest(Request.Method.POST, getString(R.string.favcount_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error

                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("imagename", albums.get(number).getId());

                return params;
            }
        };

        // Adding request to request queue
        favCountRequest.setShouldCache(false);
        favCountRequest.setTag(TAG);
        requestQueue.add(favCountRequest);

    }




    /**
     * Carries out an action on the copy of the current image cached as cache/images/<id>.jpg,
     * which downloadImage writes just before calling here. SETAS and SHAREIMAGE build their
     * intents on a new thread. SAVETOSDCARD copies the cache file into the gallery folder on the
     * calling thread.
     */
    public void handleAction(String action) {

        switch (action) {

            // SENDBITMAP and SETHOMEWALLPAPER do nothing here.
            case "SENDBITMAP":

                break;

            case "SETHOMEWALLPAPER":


                break;

            case "SETAS":

                // The cache file name must match the one downloadImage writes, or the URI points
                // to a file that isn't there.
                Thread setAsThread = new Thread() {

                    @Override
                    public void run() {

                        File imagesFolder = new File(getCacheDir(), "images");
                        File newFile = new File(imagesFolder, albums.get(currentPosition).getId() + ".jpg");
                        // The authority is the package name plus .fileprovider, and it must match
                        // the FileProvider declared for the app.
                        Uri contentUri = FileProvider.getUriForFile(ImageDisplayActivity.this, getPackageName() + ".fileprovider", newFile);


                        if (contentUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

                            intent.setDataAndType(contentUri, "image/*");
                            intent.putExtra("mimeType", "image/*");

                            // The read grant lets the app the user picks open the content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(Intent.createChooser(intent, "Set as:"), 200);
                        }
                    }
                };
                setAsThread.start();

                break;


            case "SHAREIMAGE":

                Thread shareThread = new Thread() {
                    @Override
                    public void run() {

                        File imagesFolder = new File(getCacheDir(), "images");
                        File newFile = new File(imagesFolder, albums.get(currentPosition).getId() + ".jpg");
                        Uri contentUri = FileProvider.getUriForFile(ImageDisplayActivity.this, getPackageName() + ".fileprovider", newFile);


                        if (contentUri != null) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The MIME type comes from the content resolver for the .jpg URI. The
                            // app_share text is sent along with the image stream.
                            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_share));
                            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                        }
                    }
                };
                shareThread.start();

                break;


            // Copies the cached file into Pictures/<foldername>/ under the name for the current
            // quality, unless that file already exists.
            case "SAVETOSDCARD":

                sendDownloadCount(currentPosition);


                File targetDir = null;

                if (Environment.getExternalStorageDirectory() != null) {

                    targetDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator);
                } else {
                    targetDir = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator);
                }

                if(!targetDir.exists()) {
                    targetDir.mkdir();
                }



                // Any quality other than uhd falls back to the _fhd name. For example, quality uhd
                // and id 42 give 42_uhd.jpg.
                if (quality.equals("uhd")) {

                    targetFile = new File(targetDir + File.separator + albums.get(currentPosition).getId() + "_uhd.jpg");
                } else if ((quality.equals("fhd"))) {

                    targetFile = new File(targetDir + File.separator + albums.get(currentPosition).getId() + "_fhd.jpg");
                } else {
                    targetFile = new File(targetDir + File.separator + albums.get(currentPosition).getId() + "_fhd.jpg");
                }


                if (!targetFile.exists()) {

                    try {

                                    // Copy the cached image into the gallery folder
                                    File imagesFolder = new File(getCacheDir(), "images");
                                    File orgFile = new File(imagesFolder, albums.get(currentPosition).getId() + ".jpg");

                                    // transferFrom copies src.size() bytes starting at position 0
                                    // of the destination.
                                    FileChannel src = new FileInputStream(orgFile).getChannel();
                                    FileChannel dst = new FileOutputStream(targetFile).getChannel();
                                    if (dst != null && src != null) {
                                        dst.transferFrom(src, 0, src.size());
                                    }
                                    if (src != null) {
                                        src.close();
                                    }
                                    if (dst != null) {
                                        dst.close();
                                    }


                                    try {
                                        Uri uri = Uri.fromFile(targetFile);
                                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                        sendBroadcast(mediaScanIntent);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ImageDisplayActivity.this, "Image saved as: " + targetFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                                        }
                                    });




                    } catch(Exception e) {
                        e.printStackTrace();

                        // Any failure during the copy, such as a missing cache file or a refused
                        // write, ends up here. Permission is requested if missing, and a failure
                        // toast is posted.
                        if(!hasStoragePermission()) {
                            ActivityCompat.requestPermissions(ImageDisplayActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageDisplayActivity.this, "Image Failed to Save! Try Again!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }



                } else {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ImageDisplayActivity.this, "Image already Exists!", Toast.LENGTH_SHORT).show();
                        }
                    });


                }



                break;

            default:
                break;

        }

    }



    /**
     * Works like sendFavoriteCount but posts to downloadcount_url. Both save paths call it before
     * anything is written, so the count is sent even if the save then fails.
     */
    public void sendDownloadCount(final Integer number){

        downloadCountRequest = new StringRequest(Request.Method.POST, getString(R.string.downloadcount_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("imagename", albums.get(number).getId());

                return params;
            }
        };

        // Adding request to request queue
        downloadCountRequest.setShouldCache(false);
        downloadCountRequest.setTag(TAG);
        requestQueue.add(downloadCountRequest);

    }


    /**
     * Entry point for the save, share and set-as buttons. It builds a downloader whose onComplete
     * finishes the given action. If the album offers 4K and the device runs Lollipop or later, the
     * user picks 4K or full HD; otherwise full HD is used directly. When the gallery already holds
     * the chosen file nothing is downloaded: a save only shows a message, and other actions
     * re-encode that file into the cache.
     */
    public void downloadImage(final String action) {


        // Default full HD URL. The option listeners below overwrite it before their own download.
        imagePath = getResources().getString(R.string.img_path) + albums.get(currentPosition).getId() +  ".jpg";

        // A new downloader is made on every call, so its listener captures this call's action.
        downloader = new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener() {
            @Override
            public void onProgressChange(int percent) {
                // Progress is posted to the main looper and drives the bar that showLoadingDialog
                // created.
                downloadProgress = percent;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(downloadProgress);
                    }
                });
            }

            @Override
            public void onComplete(final Bitmap bitmap) {

                // A dismissed loading dialog means the user left or cancelled, so the bitmap is
                // dropped without counting it or showing an ad.
                if (!downloadCancelled) {

                    // Counts this finished download toward the ad schedule and updates
                    // showInterstitial.
                    incrementInterstitialCount();

                    // The first interstitial that has loaded is shown, and the action waits until
                    // it closes. If no ad is loaded or none is due, the action runs at once in the
                    // last branch. The listener is set after show(), which works because the close
                    // callback comes later.
                    if (interstitialAd.isLoaded() && (showInterstitial)) {
                        interstitialAd.show();
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();


                                // Starts loading the next ads so one may be ready for the next
                                // gated step.
                                loadAds();



                                    try {
                                        // Dismissing the dialog here sets downloadCancelled
                                        // through its listener. The buttons and onResume clear the
                                        // flag before the next download.
                                        loadingDialog.dismiss();
                                        // A save goes to the gallery through saveBitmapToFile. Any
                                        // other action writes the bitmap at JPEG quality 100 to
                                        // cache/images/<id>.jpg, the name handleAction reads.
                                        if(action.equals("SAVETOSDCARD")) {
                                            saveBitmapToFile(bitmap);
                                        } else {

                                            File imagesFolder = new File(getCacheDir(), "images");
                                            imagesFolder.mkdirs();
                                            String imageFileName = albums.get(currentPosition).getId() + ".jpg";
                                            File file = new File(imagesFolder + "/" + imageFileName);
                                            FileOutputStream outStream = new FileOutputStream(file);
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                                            outStream.close();

                                            handleAction(action);

                                        }

                                    } catch (FileNotFoundException e) {
                                        // Write errors are only printed: the user sees no message
                                        // and handleAction is not reached.
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }



                            }
                        });
                    } else if (interstitialAdSecondary.isLoaded() && (showInterstitial)) {
                        interstitialAdSecondary.show();
                        interstitialAdSecondary.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();


                                // This is the same deferred completion as the primary ad path,
                                // used for the secondary ad.
                                loadAds();

                                try {
                                    loadingDialog.dismiss();
                                    if(action.equals("SAVETOSDCARD")) {
                                        saveBitmapToFile(bitmap);
                                    } else {

                                        File imagesFolder = new File(getCacheDir(), "images");
                                        imagesFolder.mkdirs();
                                        String imageFileName = albums.get(currentPosition).getId() + ".jpg";
                                        File file = new File(imagesFolder + "/" + imageFileName);
                                        FileOutputStream outStream = new FileOutputStream(file);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                                        outStream.close();

                                        handleAction(action);

                                    }

                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    } else if (facebookAd.isAdLoaded() && (showInterstitial)){
                        facebookAd.show();
                        facebookAd.setAdListener(new com.facebook.ads.AbstractAdListener() {
                            @Override
                            public void onInterstitialDismissed(com.facebook.ads.Ad adError) {
                                super.onInterstitialDismissed(adError);

                                // The Facebook dismiss callback runs the same completion as the
                                // Google ad paths.
                                loadAds();

                                try {
                                    loadingDialog.dismiss();
                                    if(action.equals("SAVETOSDCARD")) {
                                        saveBitmapToFile(bitmap);
                                    } else {

                                        File imagesFolder = new File(getCacheDir(), "images");
                                        imagesFolder.mkdirs();
                                        String imageFileName = albums.get(currentPosition).getId() + ".jpg";
                                        File file = new File(imagesFolder + "/" + imageFileName);
                                        FileOutputStream outStream = new FileOutputStream(file);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                                        outStream.close();

                                        handleAction(action);

                                    }

                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }


                    else {


                                // With no ad due or none loaded, the completion runs immediately
                                // on the listener's thread.
                                try {
                                    loadingDialog.dismiss();
                                    if(action.equals("SAVETOSDCARD")) {
                                        saveBitmapToFile(bitmap);
                                    } else {

                                        File imagesFolder = new File(getCacheDir(), "images");
                                        imagesFolder.mkdirs();
                                        String imageFileName = albums.get(currentPosition).getId() + ".jpg";
                                        File file = new File(imagesFolder + "/" + imageFileName);
                                        FileOutputStream outStream = new FileOutputStream(file);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                                        outStream.close();

                                        handleAction(action);

                                    }


                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }



                    }

                }



            }

            @Override
            public void onError(BasicImageDownloader.ImageError error) {

                // Dismissing first also marks the download cancelled through the dialog listener.
                loadingDialog.dismiss();

                int errorCode = error.getErrorCode();

                try {
                    // Only a decode failure has its own message, which points the user to the
                    // Full HD file instead.
                    if (errorCode == BasicImageDownloader.ImageError.ERROR_DECODE_FAILED) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageDisplayActivity.this, "Error! Try Full-HD Image!", Toast.LENGTH_SHORT).show();
                            }

                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageDisplayActivity.this, "Error Downloading Image! Report to Developer!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // hasStoragePermission checks read permission and returns false below M, so this
                // write-permission request also runs on those versions.
                if (!hasStoragePermission()) {
                    ActivityCompat.requestPermissions(ImageDisplayActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }


            }
        });

        // 4K is offered only when the album's getUhd() is "yes" and the device runs Lollipop or
        // later. Otherwise full HD is used without asking.
        if ((albums.get(currentPosition).getUhd().equals("yes")) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {

            // Choosing 4K fixes quality and targetFile, then downloads the 4K file unless the
            // gallery already has it.
            uhdOption.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    quality = "uhd";

                    if (Environment.getExternalStorageDirectory() != null) {

                        // The path has the form Pictures/<foldername>/<id>_uhd.jpg under external
                        // storage, or under the data directory when external storage returns null.
                        // saveBitmapToFile later writes to exactly this file.
                        targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator + albums.get(currentPosition).getId() + "_" + quality + ".jpg");

                    } else {

                        targetFile = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator + albums.get(currentPosition).getId() + "_" + quality + ".jpg");
                    }


                    if (!targetFile.exists()) {

                        selectionDialog.dismiss();

                        // The 4K file comes from qhd_img_path. The downloader built above delivers
                        // it to onComplete together with this call's action.
                        imagePath = getResources().getString(R.string.qhd_img_path) + albums.get(currentPosition).getId() +  ".jpg";

                        showLoadingDialog();
                        downloader.download(imagePath, true);

                    } else {


                        try {
                            dismissDialogs();


                            // For a save, an existing file only produces a message. For share or
                            // set-as, the file is decoded and re-encoded into the cache name that
                            // handleAction reads. decodeFile returns null for an unreadable file,
                            // and the resulting NullPointerException is caught below, before the
                            // cache file is opened.
                            if(action.equals("SAVETOSDCARD")) {

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ImageDisplayActivity.this, "Image Already Exists!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {

                                File imagesFolder = new File(getCacheDir(), "images");
                                imagesFolder.mkdirs();
                                String imageFileName = albums.get(currentPosition).getId() + ".jpg";
                                File file = new File(imagesFolder + "/" + imageFileName);
                                Bitmap bitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath());
                                FileOutputStream outStream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                                outStream.close();

                                handleAction(action);

                            }

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }



                    }



                }

            });


            // The full HD row follows the same flow as the 4K row, with quality fhd and the
            // img_path URL.
            fhdOption.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    quality = "fhd";

                    if (Environment.getExternalStorageDirectory() != null) {

                        targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator + albums.get(currentPosition).getId() + "_" + quality + ".jpg");

                    } else {

                        targetFile = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator + albums.get(currentPosition).getId() + "_" + quality + ".jpg");
                    }


                    if (!targetFile.exists()) {

                        selectionDialog.dismiss();

                        imagePath = getResources().getString(R.string.img_path) + albums.get(currentPosition).getId() +  ".jpg";

                        showLoadingDialog();
                        downloader.download(imagePath, true);

                    } else {



                        try {
                            dismissDialogs();

                            if(action.equals("SAVETOSDCARD")) {

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ImageDisplayActivity.this, "Image Already Exists!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {

                                File imagesFolder = new File(getCacheDir(), "images");
                                imagesFolder.mkdirs();
                                String imageFileName = albums.get(currentPosition).getId() + ".jpg";
                                File file = new File(imagesFolder + "/" + imageFileName);
                                Bitmap bitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath());
                                FileOutputStream outStream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                                outStream.close();

                                handleAction(action);

                            }

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }



                    }

                }

            });


            // The dialog is shown from a task posted to the main looper. On Lollipop and later
            // create() is called first; if that fails, the error is printed and the dialog is
            // still shown.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            selectionDialog.create();
                        }
                    } catch (Exception npe) {
                        npe.printStackTrace();
                    }

                    selectionDialog.show();
                }
            });


            // Asks the server for both file sizes, so the rows can show them while the dialog is
            // open.
            loadImageSizes();


        } else {


            // With no choice offered, full HD is used. The same exists check then decides between
            // downloading and reusing the gallery copy.
            quality = "fhd";
            if (Environment.getExternalStorageDirectory() != null) {

                targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator + albums.get(currentPosition).getId() + "_" + quality + ".jpg");

            } else {

                targetFile = new File(Environment.getDataDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator + albums.get(currentPosition).getId() + "_" + quality + ".jpg");
            }





            if (!targetFile.exists()) {

                imagePath = getResources().getString(R.string.img_path) + albums.get(currentPosition).getId() +  ".jpg";

                showLoadingDialog();
                downloader.download(imagePath, true);

            } else {

                // Unlike the option rows, this branch does not call dismissDialogs, because this
                // call has shown no dialog.
                try{


                    if (action.equals("SAVETOSDCARD")) {

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ImageDisplayActivity.this, "Image Already Exists!", Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        File imagesFolder = new File(getCacheDir(), "images");
                        imagesFolder.mkdirs();
                        String imageFileName = albums.get(currentPosition).getId() + ".jpg";
                        File file = new File(imagesFolder + "/" + imageFileName);
                        Bitmap bitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath());
                        FileOutputStream outStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

                        outStream.close();

                        handleAction(action);
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (NullPointerException e) {
                    e.printStackTrace();
                }


            }

        }




    }


    /**
     * POSTs the album id to viewcount_url each time an image becomes current, from setupViewPager
     * and onPageSelected. The reply and any error are ignored, and getHeaders adds no headers.
     */
    public void sendViewCount(final int number) {

        viewCountRequest = new StringRequest(Request.Method.POST, getString(R.string.viewcount_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("imagename", albums.get(number).getId());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();

                return headers;

            }
        };

        // Adding request to request queue
        viewCountRequest.setShouldCache(false);
        viewCountRequest.setTag(TAG);
        requestQueue.add(viewCountRequest);


    }


    /**
     * Shows the solid heart when the album id at pos is in favorites, and the outline otherwise.
     * Ids are compared as strings via String.valueOf.
     */
    public void updateFavoriteIcon(Integer pos) {

        if (favorites.contains(String.valueOf(albums.get(pos).getId()))) {
            favoriteIcon.setImageResource(R.drawable.ic_menu_favorite_solid);
        } else {
            favoriteIcon.setImageResource(R.drawable.ic_menu_favorite);
        }

    }


    /**
     * Removes the current album's id from favorites and saves the whole list as a fresh HashSet
     * under FAVORITES. Duplicates in the list collapse to a single entry in prefs.
     */
    public void removeFavorite(Integer currentPosition) {

        // ArrayList.remove drops only the first matching entry.
        favorites.remove(String.valueOf(albums.get(currentPosition).getId()));
        favoriteIcon.setImageResource(R.drawable.ic_menu_favorite);

        Set<String> favHashSet = new HashSet<>();
        favHashSet.clear();
        favHashSet.addAll(favorites);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("FAVORITES", favHashSet);
        editor.apply();

    }


    /**
     * Reports the favorite to the server, then adds the id and saves the set. The icon's click
     * listener only calls this when the id is absent, so that path adds no duplicate.
     */
    public void addFavorite(Integer currentPosition) {

        sendFavoriteCount(currentPosition);


        favorites.add(String.valueOf(albums.get(currentPosition).getId()));
        favoriteIcon.setImageResource(R.drawable.ic_menu_favorite_solid);


        Set<String> favHashSet = new HashSet<>();
        favHashSet.clear();
        favHashSet.addAll(favorites);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("FAVORITES", favHashSet);
        editor.apply();


    }


    /**
     * Finds the banner container and loads a banner at once if none is loaded and enough time has
     * passed, then starts the polling loop. For example, 50 s since saved and 20 s since the last
     * reload trigger a load; 50 s and 10 s do not; 30 s since saved never does.
     */
    public void setupAdContainer() {

        computeAdTimes();

        adContainer = (RelativeLayout) findViewById(R.id.adViewContainer);

        // The application object is expected to be an AdLoader, and the cast throws if it is not.
        adLoader = (AdLoader) getApplication();

        if (!adLoader.hasLoadedAd()) {
            if (secondsSinceSaved > 45) {
                if (secondsSinceReload <= 15) {
                    //If 15 seconds haven't passed since last reload
                } else {
                    adLoader.loadBannerAds(adContainer);
                }
            } else {
                //If 45 seconds haven't passed since saved
            }
        } else {
            //If Ad is already loaded
        }

        scheduleAdReload();

    }



    /**
     * Restarts the banner poll, which ticks on adHandler until adLoader reports a loaded ad.
     */
    public void scheduleAdReload() {
        // Handler() binds to the calling thread's looper, so this must be called from the main
        // thread, as onCreate and onResume do. The earlier handler is cleared first, so its
        // pending tick cannot start a second polling chain on the new one.
        if (adHandler != null) adHandler.removeCallbacksAndMessages(null);
        adHandler = new Handler();
        // Each tick without a loaded banner waits 1 s. After 15 such waits, as attempts climbs
        // from 1 to 16, it asks adLoader to load, resets the count to 1 and waits 3 s. So while no
        // ad arrives, a load is requested about every 18 s.
        adReloadTask = new Runnable() {
            public void run() {

                try {
                    if (!adLoader.hasLoadedAd()) {
                        if (adReloadAttempts < 16) {
                            adReloadAttempts++;
                            adHandler.postDelayed(adReloadTask, 1000);
                        } else {
                            adLoader.loadBannerAds(adContainer);
                            adReloadAttempts = 1;
                            adHandler.postDelayed(adReloadTask, 3000);
                        }
                    } else {
                        // Once a banner is loaded, showing it and clearing the handler happen on
                        // the main looper. No further tick is posted from this branch.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                // The banner is shown only while the activity is visible, since
                                // onPause clears the layout.
                                if (isVisible) {
                                    adLoader.showBanner(adContainer);
                                }

                                adHandler.removeCallbacksAndMessages(null);
                            }
                        });


                        // The same 45 s and 15 s thresholds as in setupAdContainer decide whether
                        // to request a fresh banner while the loaded one is shown.
                        computeAdTimes();

                        if (secondsSinceSaved > 45) {
                            if (secondsSinceReload <= 15) {
                                //If 15 seconds haven't passed since last reload
                            } else {
                                adLoader.loadBannerAds(adContainer);
                            }
                        } else {
                            //If 45 seconds haven't passed since saved
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        // The first tick runs right away on the caller's thread.
        adReloadTask.run();
    }


    /**
     * Refreshes secondsSinceSaved and secondsSinceReload from the two timestamps in prefs. The
     * stored strings must use the getCurrentDateTime pattern. A missing or unparsable value leaves
     * its field at the previous value, which starts at 0.
     */
    public void computeAdTimes() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        Date savedDateTime = null;
        Date adReloadedDateTime = null;
        try {
            // Both parses share one try, so if the saved timestamp fails, the reload timestamp is
            // not read either.
            savedDateTime = dateFormat.parse(prefs.getString("SAVEDDATENTIME", ""));
            adReloadedDateTime = dateFormat.parse(prefs.getString("ADRELOADEDDATENTIME", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date CurrentDateTime = null;
        try {
            // Formatting and then reparsing the current time puts both sides on whole seconds in
            // the same pattern.
            CurrentDateTime = dateFormat.parse(getCurrentDateTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            if (CurrentDateTime != null) {
                if (savedDateTime != null) {
                    secondsSinceSaved = secondsBetween(CurrentDateTime, savedDateTime);
                }
            }
        } catch (Exception e) {
            secondsSinceSaved = 0;
        }

        try {
            if (CurrentDateTime != null) {
                if (adReloadedDateTime != null) {
                    secondsSinceReload = secondsBetween(CurrentDateTime, adReloadedDateTime);
                }
            }
        } catch (Exception e) {
            secondsSinceReload = 0;
        }
    }


    /**
     * Back first dismisses a showing loading dialog, which cancels the download through its
     * listener. Otherwise it closes an open floating menu, and only then leaves through
     * exitActivity, which may show an interstitial first.
     */
    @Override
    public void onBackPressed() {
        if (loadingDialog.isShowing()) {
            // The dialog is dismissed only when a downloader exists. With downloader null, back
            // does nothing while the dialog shows.
            if (downloader != null) {
                downloader = null;
                loadingDialog.dismiss();
            }
        } else {
            // exitActivity runs only when socialMenu.isOpened() is false.
            if (socialMenu.isOpened()) {
                socialMenu.close(true);
            } else {
                exitActivity();
            }
        }

    }

    /**
     * Order matters here: initViews loads prefs, the album list and the dialogs; setupAds needs
     * prefs; and the button listeners read the currentPosition that setupViewPager sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        isVisible = true;
        // The queue is created before setupViewPager, whose first sendViewCount adds a request to
        // it.
        requestQueue = Volley.newRequestQueue(this);

        initViews();

        setupAdContainer();

        setupViewPager();

        setupClickListeners();

        setupAds();

        requestStoragePermission();

    }



    /**
     * Tears down what onCreate set up: the dialogs (which cancels a running download), the tagged
     * Volley requests, the Facebook ad, the banner layout and the polling loop.
     */
    @Override
    protected void onDestroy() {

        isVisible = false;
        dismissDialogs();
        cancelRequests();

        if (facebookAd != null) {
            facebookAd.destroy();
        }
        adLoader.clearLayout(adContainer);
        // adHandler is set by the scheduleAdReload call that setupAdContainer makes during
        // onCreate.
        adHandler.removeCallbacksAndMessages(null);

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow leaves through exitActivity, so it is ad-gated in the same way as
        // back.
        if (id == android.R.id.home) {
            exitActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the banner loop and dismisses the dialogs while the activity is hidden. A download
     * whose dialog is dismissed here is dropped when it finishes.
     */
    @Override
    protected void onPause() {

        isVisible = false;
        dismissDialogs();
        adLoader.clearLayout(adContainer);
        adHandler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isVisible = true;
        // Restarts the banner loop that onPause stopped.
        scheduleAdReload();

        // Clears the flag that onPause's dismissDialogs may have set, so the next download is not
        // dropped.
        downloadCancelled = false;
    }



    /**
     * On M and later, asks for write permission with request code 1 if it is not granted. Earlier
     * versions grant it at install, so nothing is asked there.
     */
    public void requestStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int hasWritePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ImageDisplayActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }

        }
    }





    /**
     * Reads the intent extras and prefs, binds the views and dialogs, and loads favorites. The
     * extras must hold ARRAY (the album list), IMAGENUM and IMAGEID; if the extras or ARRAY are
     * missing, this throws before any other setup.
     */
    public void initViews() {

        isVisible = true;

        intent = getIntent();
        extras = intent.getExtras();

        prefs = getSharedPreferences(getString(R.string.pref_label), MODE_PRIVATE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        albums = (ArrayList<Album>) extras.getSerializable("ARRAY");
        imageIndex = extras.getInt("IMAGENUM");
        imageId = extras.getString("IMAGEID");



        // A matching id overrides IMAGENUM. With duplicate ids the last match wins, and with no
        // match IMAGENUM stays.
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getId().equals(imageId)) {
                imageIndex = i;
            }
        }


        viewPager = (HackyViewPager) findViewById(R.id.image_viewpager);
        socialMenu = (FloatingActionMenu) findViewById(R.id.social_floating_menu);
        downloadButton = (FloatingActionButton) findViewById(R.id.floating_download);
        shareButton = (FloatingActionButton) findViewById(R.id.floating_share);
        setAsButton = (FloatingActionButton) findViewById(R.id.floating_setas);
        setWallpaperButton = (FloatingActionButton) findViewById(R.id.floating_setwallpaper);
        // The set-wallpaper button is hidden, though setupClickListeners still wires its listener.
        setWallpaperButton.setVisibility(View.GONE);


        pinchZoomButton = (FloatingActionButton) findViewById(R.id.floating_pinch_n_zoom);

        loadingDialog = new Dialog(this);

        selectionDialog = new Dialog(this);


        favoriteIcon = (ImageView) findViewById(R.id.iv_favorite);
        Set<String> favHashSet = new HashSet<>();
        favHashSet.clear();
        // prefs returns null when nothing has been saved yet. The returned set is only copied
        // from, never changed.
        favHashSet = prefs.getStringSet("FAVORITES", null);
        if (favHashSet != null) {
            favorites.addAll(favHashSet);
        }
        // Toggles the favorite for whichever image is current at the moment of the tap.
        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (favorites.contains(String.valueOf(albums.get(currentPosition).getId()))) {
                    removeFavorite(currentPosition);
                } else {
                    addFavorite(currentPosition);
                }

            }
        });

        uhdLabel = (TextView) findViewById(R.id.tx_uhd);



        // Builds the selection dialog's layout now, so uhdOption, fhdOption and the labels exist
        // before any listener is set on them.
        setupSelectionDialog();
    }


    /**
     * Attaches the adapter, jumps to imageIndex and starts tracking page changes.
     */
    public void setupViewPager() {

        pagerAdapter = new ImagePagerAdapter(albums, this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);

        viewPager.setCurrentItem(imageIndex, true);
        // The page listener is added only after this jump, so the first image's position, icon and
        // view count are set by hand.
        currentPosition = imageIndex;

        updateFavoriteIcon(imageIndex);
        sendViewCount(imageIndex);


        // Each page selection updates the current position and favorite icon and sends a view
        // count. Starting a drag closes the floating menu.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageSelected(int position) {
                isPageChanging = false;
                currentPosition = position;
                updateFavoriteIcon(currentPosition);
                sendViewCount(currentPosition);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (socialMenu.isOpened()) {
                        socialMenu.close(true);
                    }
                }
            }
        });

    }


    /**
     * Wires the floating buttons. Each one resets downloadCancelled first, because a dismissed
     * loading dialog from an earlier download leaves it true.
     */
    public void setupClickListeners() {

        currentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator + albums.get(currentPosition).getId() + "..jpg");




        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                downloadCancelled = false;

                currentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator + albums.get(currentPosition).getId() + "..jpg");

                // After the download, a save skips the cache file and goes straight to
                // saveBitmapToFile.
                downloadImage("SAVETOSDCARD");
            }
        });


        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadCancelled = false;

                currentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator + albums.get(currentPosition).getId() + "..jpg");

                downloadImage("SHAREIMAGE");
            }
        });


        setAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadCancelled = false;

                currentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator + albums.get(currentPosition).getId() + "..jpg");

                downloadImage("SETAS");
            }
        });


        setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                downloadCancelled = false;

                currentFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + getResources().getString(R.string.foldername) + File.separator + albums.get(currentPosition).getId() + "..jpg");

                downloadImage("SETHOMEWALLPAPER");
            }
        });


        pinchZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                downloadCancelled = false;

                showImageOptions();
            }
        });


    }


    /**
     * Counts toward the ad schedule, then opens the zoom viewer with the 4K or full HD URL, asking
     * first when 4K is available. The option listeners set here replace any set by an earlier
     * downloadImage call, so the dialog now opens the viewer instead of downloading.
     */
    public void showImageOptions () {

        // Unlike downloads, the counter moves when the options are requested, not when the viewer
        // opens.
        incrementInterstitialCount();

        if((albums.get(currentPosition).getUhd().equals("yes")) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {

            uhdOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectionDialog.dismiss();

                    imagePath = getResources().getString(R.string.qhd_img_path) + albums.get(currentPosition).getId() +  ".jpg";

                    openPinchZoom();

                }
            });

            fhdOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectionDialog.dismiss();

                    imagePath = getResources().getString(R.string.img_path) + albums.get(currentPosition).getId() +  ".jpg";

                    openPinchZoom();
                }
            });


            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            selectionDialog.create();
                        }
                    } catch (Exception npe) {
                        npe.printStackTrace();
                    }

                    selectionDialog.show();
                }
            });


            loadImageSizes();



        } else {

            // Without 4K, the full HD URL is used directly.
            imagePath = getResources().getString(R.string.img_path) + albums.get(currentPosition).getId() +  ".jpg";

            openPinchZoom();

        }

    }



    /**
     * Opens PinchZoomActivity with imagePath as PATH, after an interstitial when one is loaded and
     * due. PATH is added to the launching intent's extras bundle, so the viewer also receives
     * ARRAY, IMAGENUM and IMAGEID, and the bundle keeps the latest PATH.
     */
    public void openPinchZoom() {

        Intent pinchZoomIntent;

        if (interstitialAd.isLoaded() && (showInterstitial)) {
            interstitialAd.show();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();


                    // Starts loading the next ads before leaving for the viewer.
                    loadAds();


                        Intent pinchZoomIntent = new Intent(ImageDisplayActivity.this, PinchZoomActivity.class);
                        extras.putString("PATH", imagePath);
                        pinchZoomIntent.putExtras(extras);
                        startActivity(pinchZoomIntent);


                }
            });
        } else if (interstitialAdSecondary.isLoaded() && (showInterstitial)) {

            interstitialAdSecondary.show();
            interstitialAdSecondary.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    loadAds();

                    Intent pinchZoomIntent = new Intent(ImageDisplayActivity.this, PinchZoomActivity.class);
                    extras.putString("PATH", imagePath);
                    pinchZoomIntent.putExtras(extras);
                    startActivity(pinchZoomIntent);

                }
            });

        } else if (facebookAd.isAdLoaded() && (showInterstitial)) {
            facebookAd.show();
            facebookAd.setAdListener(new com.facebook.ads.AbstractAdListener() {
                @Override
                public void onInterstitialDismissed(com.facebook.ads.Ad adError) {
                    super.onInterstitialDismissed(adError);

                    loadAds();

                    Intent pinchZoomIntent = new Intent(ImageDisplayActivity.this, PinchZoomActivity.class);
                    extras.putString("PATH", imagePath);
                    pinchZoomIntent.putExtras(extras);
                    startActivity(pinchZoomIntent);
                }
            });
        }
        else {


                pinchZoomIntent = new Intent(ImageDisplayActivity.this, PinchZoomActivity.class);
                extras.putString("PATH", imagePath);
                pinchZoomIntent.putExtras(extras);
                startActivity(pinchZoomIntent);


        }
    }




    /**
     * Requests the full HD and 4K file sizes for the current image and writes them into the
     * selection dialog's labels. A reply of -1 keeps the plain label. Any other reply is shown in
     * parentheses on a second line, so 2.4 MB becomes Full HD Image (2.4 MB).
     */
    public void loadImageSizes() {

        fullHdSizeRequest = new StringRequest(Request.Method.POST, getString(R.string.fullHD_imagesize_path),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String size) {
                        if (size != null) {
                            try {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!size.equals("-1")) {
                                            fhdText.setText("Full HD Image \n(" + size + ")");
                                        } else {
                                            fhdText.setText("Full HD Image");
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // currentPosition is read when Volley builds the body, so a swipe before then
                // sends the new image's id.
                params.put("imagename", albums.get(currentPosition).getId());

                return params;
            }
        };

        // Adding request to request queue
        fullHdSizeRequest.setShouldCache(false);
        fullHdSizeRequest.setTag(TAG);
        requestQueue.add(fullHdSizeRequest);



        uhdSizeRequest = new StringRequest(Request.Method.POST, getString(R.string.UHD_imagesize_path),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String size) {
                        if (size != null) {
                            try {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (!size.equals("-1")) {
                                            uhdText.setText("4K Image \n(" + size + ")");
                                        } else {
                                            uhdText.setText("4K Image");
                                        }

                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("imagename", albums.get(currentPosition).getId());

                return params;
            }
        };

        // Adding request to request queue
        uhdSizeRequest.setShouldCache(false);
        uhdSizeRequest.setTag(TAG);
        requestQueue.add(uhdSizeRequest);

    }


    /**
     * Requests a titleless window, sets the dialog layout and looks up its rows and labels once.
     * requestFeature has to come before setContentView; if it fails, the error is printed and
     * setup continues.
     */
    public void setupSelectionDialog() {


        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                selectionDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            } else {
                selectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        selectionDialog.setContentView(R.layout.image_selection_dialog_view);

        uhdOption = (LinearLayout) selectionDialog.findViewById(R.id.option_uhd_image);
        fhdOption = (LinearLayout) selectionDialog.findViewById(R.id.option_fhd_image);
        uhdText = (TextView) selectionDialog.findViewById(R.id.options_tx_uhd);
        fhdText = (TextView) selectionDialog.findViewById(R.id.options_tx_fhd);

        selectionDialog.setCancelable(true);

        // Every dismissal resets both labels, so sizes fetched for one image are not shown for the
        // next.
        selectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                try {
                    fhdText.setText("Full HD Image");
                    uhdText.setText("4K Image");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

    }




    /**
     * Rebuilds the loading dialog's content on each call and takes its new progress bar. It shows
     * the dialog from a posted task and treats every dismissal as a cancel.
     */
    public void showLoadingDialog() {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                // From the second call on, the content view is already set, so this request throws
                // and the catch below absorbs it.
                loadingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            } else {
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        loadingDialog.setContentView(R.layout.loading_dialog_view);
        // progressBar now refers to the view from this layout, which onProgressChange updates.
        progressBar = (ProgressBar) loadingDialog.findViewById(R.id.image_download_progress_bar);
        // Being cancelable lets the back key dismiss the dialog, which also cancels the download
        // through the listener below.
        loadingDialog.setCancelable(true);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        loadingDialog.create();
                    }
                } catch (Exception npe) {
                    npe.printStackTrace();
                }

                loadingDialog.show();
            }
        });


        // Every dismissal counts as a cancel. Back press, onPause, onDestroy, onError and the
        // dismiss after a finished download all set this flag, and onComplete checks it
        // first. A bitmap that arrives after the dialog is gone is therefore dropped.
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                downloadCancelled = true;

            }
        });

    }




    /**
     * Returns true only on M and later when READ_EXTERNAL_STORAGE is granted, and false on every
     * version below M. Callers request WRITE_EXTERNAL_STORAGE whenever it returns false.
     */
    public boolean hasStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int hasReadPermission = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);

            if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else
                return true;

        } else
            return false;

    }


    /**
     * Leaves the activity, after an interstitial if one is loaded and due. If this activity is the
     * root of its task, MainActivity is started with CLEAR_TOP and an EXIT extra before finishing.
     */
    public void exitActivity() {

        // Leaving counts toward the ad schedule, just as a finished download does.
        incrementInterstitialCount();

        if (interstitialAd.isLoaded() && (showInterstitial)) {
            interstitialAd.show();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                        if (isTaskRoot()) {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("EXIT", true);
                            startActivity(intent);
                        }

                        finish();

                }
            });
        } else if (interstitialAdSecondary.isLoaded() && (showInterstitial)) {

            interstitialAdSecondary.show();
            interstitialAdSecondary.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    if (isTaskRoot()) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);
                    }

                    finish();

                }
            });

        } else if (facebookAd.isAdLoaded() && (showInterstitial)) {
            facebookAd.show();
            facebookAd.setAdListener(new com.facebook.ads.AbstractAdListener() {
                @Override
                public void onInterstitialDismissed(com.facebook.ads.Ad adError) {
                    super.onInterstitialDismissed(adError);

                    if (isTaskRoot()) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);
                    }

                    finish();
                }
            });
        }
        else {

            if (isTaskRoot()) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
            }

            finish();

        }
    }

}

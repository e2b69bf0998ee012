/*
 * Shows one downloaded image in a zoomable view and gates leaving the screen behind interstitial
 * ads. onCreate calls initViews, which reads the intent extras and preferences, then calls
 * setupAds, which builds three interstitials and starts loading them; then loadImage fetches the
 * image into the view. A persisted counter in the preferences decides when an ad may show:
 * checkAdToShow reads it once at setup, and incrementAdCount advances it on every back or home
 * press. On exit the first loaded ad among primary Google, secondary Google and Facebook is shown,
 * and closing it finishes the activity; with no ad due or loaded, the activity finishes at once.
 */
package best.hd.uhd.football.wallpapers.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import best.hd.uhd.football.wallpapers.BasicImageDownloader;
import best.hd.uhd.football.wallpapers.R;

import com.facebook.ads.AdError;
import uk.co.senab.photoview.PhotoView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class PinchZoomActivity extends AppCompatActivity {

    PhotoView photoView;
    Bundle extras;
    Intent intent;
    Toolbar toolbar;
    ProgressBar progressBar;
    Bitmap bitmap = null;
    Dialog progressDialog;
    SharedPreferences preferences;
    /**
     * Last counter value read from the preferences, kept as a string so it can be compared with
     * the entries of the adtoshow array.
     */
    String adCount = "";
    /**
     * Whether the next exit may show an interstitial; set by checkAdToShow and recomputed by
     * incrementAdCount.
     */
    boolean showAd = false;
    com.facebook.ads.InterstitialAd facebookInterstitial;
    InterstitialAd googleInterstitial;
    InterstitialAd googleInterstitialSecondary;


    /**
     * Both Google interstitials must already have been built and given ad unit ids by setupAds,
     * since their fields are null until then.
     */
    private void requestAds() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        googleInterstitial.loadAd(adRequest);

        // Start loading the ad in the background.
        AdRequest adRequest2 = new AdRequest.Builder()
                .build();

        googleInterstitialSecondary.loadAd(adRequest2);
    }

    public void initViews(){
        photoView = (PhotoView)findViewById(R.id.image_view);
        intent = getIntent();
        extras = intent.getExtras();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // get a support ActionBar corresponding to this toolbar
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Must be assigned before setupAds runs, because checkAdToShow reads the counter through
        // this field.
        preferences = getSharedPreferences(getString(R.string.pref_label), Context.MODE_PRIVATE);
        progressDialog = new Dialog(this);

        setupAds();
    }

    public void loadImage(){

        // The bitmap field starts null, so the first load always goes through the download branch.
        if (bitmap == null) {
            // Called before the download starts because it assigns progressBar, which
            // onProgressChange writes to.
            showLoadingDialog();
            String imageUrl = extras.getString("PATH");
            BasicImageDownloader downloader = new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener() {
                @Override
                public void onProgressChange(int progress) {
                    progressBar.setProgress(progress);
                }

                @Override
                public void onComplete(Bitmap downloadedBitmap) {
                    progressDialog.dismiss();
                    photoView.setImageBitmap(downloadedBitmap);
                }

                @Override
                public void onError(BasicImageDownloader.ImageError e) {
                    progressDialog.dismiss();
                    try {
                        // The error is shown by string concatenation, so a null error still
                        // produces text; an exception from the toast is only logged.
                        Toast.makeText(PinchZoomActivity.this, "" + e, Toast.LENGTH_SHORT).show();
                    } catch (Exception e1){
                        e1.printStackTrace();
                    }
                }
            });
            downloader.download(imageUrl, true);
        } else {
            // If showing the held bitmap throws, the field is cleared and the method recurses once
            // into the download branch.
            try {
                photoView.setImageBitmap(bitmap);
            } catch (Exception e){
                bitmap = null;
                loadImage();
            }
        }
    }

    public void showLoadingDialog(){
        progressDialog.setContentView(R.layout.loading_dialog_view);
        progressDialog.setTitle("Downloading!");
        progressBar = (ProgressBar) progressDialog.findViewById(R.id.image_download_progress_bar);
        // The dialog can be cancelled by the user; the download is not stopped by that.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    public void onBackPressed() {
        // The counter advances before the checks, so showAd reflects the value after this press.
        incrementAdCount();
        if(googleInterstitial.isLoaded() && showAd ){
            googleInterstitial.show();
            // The listener is replaced after show so that closing this ad finishes the activity.
            googleInterstitial.setAdListener(new com.google.android.gms.ads.AdListener(){
                @Override
                public void onAdClosed(){
                    finish();
                }
            });
        }
        else if(googleInterstitialSecondary.isLoaded() && showAd ){

            googleInterstitialSecondary.show();
            googleInterstitialSecondary.setAdListener(new com.google.android.gms.ads.AdListener(){
                @Override
                public void onAdClosed(){
                    finish();
                }
            });
        }
        else if ( facebookInterstitial.isAdLoaded() && showAd ){
            // The Facebook listener's onInterstitialDismissed() set in setupAds calls finish().
            facebookInterstitial.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinch_zoom);

        initViews();
        loadImage();
    }

    @Override
    protected void onDestroy() {
        // Null only if onCreate failed before setupAds built it.
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                // The home button takes the same ad path as onBackPressed. Super is still called
                // after the switch.
                incrementAdCount();
                if(googleInterstitial.isLoaded() && showAd ){
                    googleInterstitial.show();
                    googleInterstitial.setAdListener(new com.google.android.gms.ads.AdListener(){
                        @Override
                        public void onAdClosed(){
                            finish();
                        }});

                }
                else if(googleInterstitialSecondary.isLoaded() && showAd ){
                    googleInterstitialSecondary.show();
                    googleInterstitialSecondary.setAdListener(new com.google.android.gms.ads.AdListener(){
                        @Override
                        public void onAdClosed(){
                            finish();
                        }});

                }
                else if ( facebookInterstitial.isAdLoaded() && showAd ){
                    facebookInterstitial.show();
                } else {
                    finish();
                }
                break;
        }
        return(super.onOptionsItemSelected(item));
    }

    public void setupAds(){
        // Runs first so that showAd is known before any ad is shown; it needs preferences set by
        // initViews.
        checkAdToShow();
        facebookInterstitial = new com.facebook.ads.InterstitialAd(PinchZoomActivity.this, getString(R.string.facebook_interstitial));
        facebookInterstitial.setAdListener(new com.facebook.ads.InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {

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

        facebookInterstitial.loadAd();

        googleInterstitial = new InterstitialAd(this);
        googleInterstitial.setAdUnitId(getString(R.string.google_interstitial));

        // Initialize the Interstitial Ad.
        googleInterstitialSecondary = new InterstitialAd(getApplicationContext());
        // Defined in values/strings.xml
        googleInterstitialSecondary.setAdUnitId(getString(R.string.google_interstitial_sec));

        googleInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                finish();
            }

            @Override
            public void onAdFailedToLoad(int code) {
                // When the primary Google ad fails to load, the SDK is initialised and the
                // secondary ad gets a listener that finishes the activity on close. The secondary
                // ad was already requested by requestAds.
                MobileAds.initialize(getApplicationContext(), getString(R.string.google_app_ad_id) );
                googleInterstitialSecondary.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        finish();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                });

            }

        });

        requestAds();

    }

    /**
     * Sets showAd when the array holds the stored count plus one, meaning the next press will land
     * on a listed value. For example, with 4 stored and "5" in the array, showAd becomes true. It
     * never sets showAd to false.
     */
    public void checkAdToShow(){
        SharedPreferences prefs = preferences;
        adCount =  String.valueOf(prefs.getInt("INTERSTITIALAD", 0));
        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            if (getResources().getStringArray(R.array.adtoshow)[i].equals( String.valueOf(( Integer.valueOf( adCount)+1)   ) )) {
                showAd = true;
                return;
            }
        }
    }

    /**
     * Stores count plus one, then sets showAd when the array holds the new count. At 200 or more
     * the stored value goes back to 0, but this call still matches against "200". For example,
     * with 4 stored and "5" listed, 5 is saved and showAd is true; with 5 stored and "6" not
     * listed, showAd becomes false. An empty array leaves showAd unchanged.
     */
    public void incrementAdCount(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("INTERSTITIALAD", preferences.getInt("INTERSTITIALAD", 0)+1);
        editor.apply();
        adCount = String.valueOf(preferences.getInt("INTERSTITIALAD", 0));
        if (Integer.valueOf(adCount) >=200 ) {
            editor.putInt("INTERSTITIALAD", 0);
            editor.apply();
        }
        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            if (getResources().getStringArray(R.array.adtoshow)[i].equals(adCount)) {
                showAd = true;
                return;
            } else {
                showAd = false;
            }
        }
    }
}

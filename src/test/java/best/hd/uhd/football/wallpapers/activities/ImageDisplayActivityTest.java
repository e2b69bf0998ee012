/*
 * Robolectric tests that open ImageDisplayActivity from MainActivity's gallery tab and exercise
 * page views, favourites, downloads, sharing and zoom against BackendServer, checking both the
 * activity's state and the counts the backend records. Before each test, the @Before method starts
 * the shared backend, grants storage permissions, creates the external Pictures directory and
 * builds MainActivity. open taps the first gallery tile, follows into the pager and swipes to the
 * requested id, while page and size read a shown page and a saved image's pixel size. Tests that
 * stop the backend or upload 1025 restore it in finally blocks.
 */
package best.hd.uhd.football.wallpapers.activities;

import static best.hd.uhd.football.wallpapers.TestSupport.backend;
import static best.hd.uhd.football.wallpapers.TestSupport.follow;
import static best.hd.uhd.football.wallpapers.TestSupport.fragment;
import static best.hd.uhd.football.wallpapers.TestSupport.ids;
import static best.hd.uhd.football.wallpapers.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.TestSupport;
import best.hd.uhd.football.wallpapers.fragments.GalleryFragment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The image pager and the zoom viewer against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ImageDisplayActivityTest {

    /**
     * The external Pictures directory; saved wallpapers are expected in its Football Wallpapers
     * subfolder.
     */
    File pictures;
    /**
     * Built fresh before each test; the favourite-takedown test rebuilds it after uploading so its
     * gallery includes the new wallpaper.
     */
    MainActivity main;

    @Before
    public void startTheApp() throws Exception {
        backend();
        // Granted before any activity starts, so saves go straight to the write instead of asking
        // for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // The directory must exist for a save to succeed; the permission test deletes it to make
        // the write fail.
        pictures.mkdirs();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the wallpaper at position in the gallery tab of main. */
    static RecyclerView tapGallery(MainActivity main, final int position) throws Exception {
        final RecyclerView gallery = fragment(main, GalleryFragment.class).getView().findViewById(R.id.recycler_view);
        // Waits until the gallery has laid out more tiles than position, so the child at position
        // exists.
        waitUntil("the gallery", () -> gallery.getChildCount() > position);
        gallery.getChildAt(position).performClick();
        return gallery;
    }

    /** The pager as its user opens it: a tap on the gallery's first wallpaper, then a swipe to id. */
    static ImageDisplayActivity open(MainActivity main, String id) throws Exception {
        tapGallery(main, 0);
        ImageDisplayActivity pager = follow(main);
        // Swipes without animation to id's index in the pager's own list; if id is missing,
        // indexOf gives -1, the pager clamps to page 0 and the assertion fails.
        pager.viewPager.setCurrentItem(ids(pager.albums).indexOf(id), false);
        assertEquals(id, pager.albums.get(pager.currentPosition).getId());
        return pager;
    }

    static View page(ImageDisplayActivity activity, String id) {
        for (int i = 0; i < activity.viewPager.getChildCount(); i++) {
            View page = activity.viewPager.getChildAt(i);
            // Pages are told apart by the text of their name view, which holds the id even while
            // hidden.
            if (id.contentEquals(((TextView) page.findViewById(R.id.imagename_txview)).getText())) {
                return page;
            }
        }
        // Only pages the pager has already created as children are searched, so an id farther away
        // fails here.
        throw new AssertionError("no page for " + id);
    }

    static int[] size(File image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads the width and height from the file header without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Test
    public void theTappedWallpaperOpensEachPageShownCountsOneViewAndLongPressesRevealAndCopyItsId() throws Exception {
        // Tapping the third tile opens the pager at index 2; the extra is peeked because follow
        // consumes the intent.
        tapGallery(main, 2);
        final String first = shadowOf(main).peekNextStartedActivity().getStringExtra("IMAGEID");
        // Counts are read before the pager starts, so the rise each page view causes can be
        // measured.
        final int firstViews = backend().countOf("view", first, 0);
        ImageDisplayActivity activity = follow(main);
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals(first, activity.albums.get(2).getId());
        // The pager receives the gallery's whole list of 24 wallpapers.
        assertEquals(24, activity.albums.size());
        final String next = activity.albums.get(3).getId();
        final int nextViews = backend().countOf("view", next, 0);
        waitUntil("the first view count", () -> backend().countOf("view", first, 0) > firstViews);
        activity.viewPager.setCurrentItem(3);
        waitUntil("the second view count", () -> backend().countOf("view", next, 0) > nextViews);
        // After both counts have risen, a pause and an idle give any duplicate view request time
        // to arrive, and each count must still be exactly one higher.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(firstViews + 1, backend().countOf("view", first, 0));
        assertEquals(nextViews + 1, backend().countOf("view", next, 0));

        View page = page(activity, next);
        TextView name = page.findViewById(R.id.imagename_txview);
        // Three long presses on the image reveal the name, and it is checked as still GONE before
        // each press, so fewer presses must not reveal it.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, name.getVisibility());
            page.findViewById(R.id.view_pager_image_method2).performLongClick();
        }
        assertEquals(View.VISIBLE, name.getVisibility());
        // A long press on the revealed name copies the id to the clipboard.
        name.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(next, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theHeartAddsAndRemovesTheFavouriteAndTheServerCountsOnlyTheAdd() throws Exception {
        final int favourites = backend().countOf("favorite", "1002", 0);
        ImageDisplayActivity activity = open(main, "1002");
        activity.favoriteIcon.performClick();
        assertTrue(activity.prefs.getStringSet("FAVORITES", null).contains("1002"));
        // getCreatedFromResId shows which drawable the icon now holds: solid after the add.
        assertEquals(R.drawable.ic_menu_favorite_solid, shadowOf(activity.favoriteIcon.getDrawable()).getCreatedFromResId());
        waitUntil("the favourite count", () -> backend().countOf("favorite", "1002", 0) == favourites + 1);

        activity.favoriteIcon.performClick();
        assertFalse(activity.prefs.getStringSet("FAVORITES", null).contains("1002"));
        assertEquals(R.drawable.ic_menu_favorite, shadowOf(activity.favoriteIcon.getDrawable()).getCreatedFromResId());
        // The pause lets any request from the removal arrive; the backend count must stay one
        // above the start.
        Thread.sleep(300);
        assertEquals(favourites + 1, backend().countOf("favorite", "1002", 0));
    }

    @Test
    public void downloadSavesTheFullHdImageOnceAndTheServerCountsIt() throws Exception {
        final int downloads = backend().countOf("download", "1003", 0);
        ImageDisplayActivity activity = open(main, "1003");
        // Without a quality choice, 1003 is saved as Full HD under a file name built from its id.
        final File saved = new File(pictures, "Football Wallpapers/1003_fhd.jpg");
        activity.findViewById(R.id.floating_download).performClick();
        waitUntil("the saved file", () -> saved.length() > 0);
        // Progress ends at 100 because the body length was known and fully read.
        assertEquals(100, activity.progressBar.getProgress());
        // Width and height are joined into one string so a failure message shows both.
        assertEquals(1080 + "x" + 1920, size(saved)[0] + "x" + size(saved)[1]);
        waitUntil("the download count", () -> backend().countOf("download", "1003", 0) == downloads + 1);

        // Downloading again finds the file and only shows the exists toast, and the backend count
        // does not rise a second time.
        activity.findViewById(R.id.floating_download).performClick();
        waitUntil("the exists message", () -> "Image Already Exists!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(downloads + 1, backend().countOf("download", "1003", 0));
    }

    @Test
    public void a4kWallpaperOffersBothSizesOfTheBackendAndSavesTheChosenOne() throws Exception {
        final ImageDisplayActivity activity = open(main, "1001");
        // The expected dialog labels, built from the sizes the backend reports for each quality of
        // 1001.
        final String uhd = "4K Image \n(" + backend().size("uhd", "1001") + ")", fhd = "Full HD Image \n(" + backend().size("fhd", "1001") + ")";
        activity.findViewById(R.id.floating_download).performClick();
        // Waits for both size texts as well as the dialog, since the sizes may be filled in after
        // it opens.
        waitUntil("the quality dialog with both sizes", () -> activity.selectionDialog.isShowing()
                && uhd.equals(activity.uhdText.getText().toString()) && fhd.equals(activity.fhdText.getText().toString()));
        activity.selectionDialog.findViewById(R.id.option_uhd_image).performClick();
        final File uhdFile = new File(pictures, "Football Wallpapers/1001_uhd.jpg");
        waitUntil("the saved 4K file", () -> uhdFile.length() > 0);
        assertEquals(2160 + "x" + 3840, size(uhdFile)[0] + "x" + size(uhdFile)[1]);
        // Choosing 4K saves only the uhd file.
        assertFalse(new File(pictures, "Football Wallpapers/1001_fhd.jpg").exists());

        activity.findViewById(R.id.floating_download).performClick();
        waitUntil("the quality dialog", () -> activity.selectionDialog.isShowing());
        activity.selectionDialog.findViewById(R.id.option_fhd_image).performClick();
        final File fhdFile = new File(pictures, "Football Wallpapers/1001_fhd.jpg");
        waitUntil("the saved Full HD file", () -> fhdFile.length() > 0);
        assertEquals(1080 + "x" + 1920, size(fhdFile)[0] + "x" + size(fhdFile)[1]);
    }

    @Test
    public void shareAndSetAsOfferTheCachedImageThroughTheFileProvider() throws Exception {
        final ImageDisplayActivity activity = open(main, "1002");
        activity.findViewById(R.id.floating_share).performClick();
        waitUntil("the share chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent is a chooser, and the share intent itself is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.app_share), share.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The cached image is offered as a content URI from the app's FileProvider, not as a file
        // path.
        assertEquals("content://best.hd.uhd.football.wallpapers.fileprovider/shared_images/1002.jpg", uri.toString());
        // The cached copy is the Full HD image.
        assertEquals(1080 + "x" + 1920, size(new File(activity.getCacheDir(), "images/1002.jpg"))[0] + "x" + size(new File(activity.getCacheDir(), "images/1002.jpg"))[1]);

        activity.findViewById(R.id.floating_setas).performClick();
        waitUntil("the set-as chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent setAs = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // Set-as reuses the share's URI, so both act on the same cached file.
        assertEquals(uri, setAs.getData());
    }

    @Test
    public void pinchZoomDownloadsThePathAndShowsItThenBackLeaves() throws Exception {
        ImageDisplayActivity pager = open(main, "1002");
        pager.findViewById(R.id.floating_pinch_n_zoom).performClick();
        // The zoom screen receives a path built from the img_path string and the id.
        assertEquals(pager.getString(R.string.img_path) + "1002.jpg", shadowOf(pager).peekNextStartedActivity().getStringExtra("PATH"));
        final PinchZoomActivity activity = follow(pager);
        waitUntil("the zoomable image", () -> activity.photoView.getDrawable() != null);
        assertEquals(1080, activity.photoView.getDrawable().getIntrinsicWidth());
        assertEquals(100, activity.progressBar.getProgress());
        // The progress dialog is closed once the image is shown.
        assertFalse(activity.progressDialog.isShowing());
        activity.onBackPressed();
        waitUntil("leaving", () -> activity.isFinishing());
    }

    @Test
    public void aFailedZoomDownloadTellsTheUserAndClosesItsDialog() throws Exception {
        ImageDisplayActivity pager = open(main, "1002");
        pager.findViewById(R.id.floating_pinch_n_zoom).performClick();
        // The backend stops after the click but before follow builds PinchZoomActivity, so its
        // download fails; the finally block restarts the backend.
        TestSupport.stopBackend();
        try {
            final PinchZoomActivity activity = follow(pager);
            // The dialog was shown before the failure was reported.
            assertTrue(ShadowDialog.getShownDialogs().contains(activity.progressDialog));
            // Any message beginning with Download failed passes, whatever detail follows.
            waitUntil("the error message", () -> ShadowToast.getTextOfLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().startsWith("Download failed"));
            assertFalse(activity.progressDialog.isShowing());
        } finally {
            backend();
        }
    }

    @Test
    public void aFavouriteThatTheBackendTookDownFailsToDownload() throws Exception {
        // Uploads 1025 and rebuilds main so the gallery includes it before it is favourited.
        backend().upload("1025", "legends", "no");
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            open(main, "1025").favoriteIcon.performClick();
            // Taken down after favouriting, so the favourites grid still lists the stored id while
            // the backend no longer serves the image.
            backend().takeDown("1025");
            main.findViewById(R.id.options_favorites).performClick();
            final CatGridViewActivity favourites = follow(main);
            // The favourites screen shows exactly the one stored favourite.
            waitUntil("the favourite's tile", () -> favourites.albumRecycler.getChildCount() == 1);
            favourites.albumRecycler.getChildAt(0).performClick();
            ImageDisplayActivity activity = follow(favourites);
            activity.findViewById(R.id.floating_download).performClick();
            waitUntil("the error message", () -> "Error Downloading Image! Report to Developer!".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(activity.loadingDialog.isShowing());
            // The failed download leaves no file behind and the loading dialog closed.
            assertFalse(new File(pictures, "Football Wallpapers/1025_fhd.jpg").exists());
        } finally {
            backend().takeDown("1025");
        }
    }

    @Test
    public void aSaveThatCannotBeWrittenAsksForThePermission() throws Exception {
        // Removing the Pictures directory makes the write fail even though permissions are
        // granted, and the user is still told to grant the permission.
        CatGridViewActivity.deleteRecursive(pictures);
        ImageDisplayActivity activity = open(main, "1003");
        activity.findViewById(R.id.floating_download).performClick();
        waitUntil("the permission message", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Grant the permission in Settings."));
        assertFalse(new File(pictures, "Football Wallpapers/1003_fhd.jpg").exists());
    }
}

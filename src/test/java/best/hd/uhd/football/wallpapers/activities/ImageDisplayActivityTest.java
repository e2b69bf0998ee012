package best.hd.uhd.football.wallpapers.activities;

import static best.hd.uhd.football.wallpapers.TestSupport.backend;
import static best.hd.uhd.football.wallpapers.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.models.Album;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The image pager and the zoom viewer against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ImageDisplayActivityTest {

    File pictures;

    @Before
    public void grantStorage() throws Exception {
        backend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
    }

    /** The pager on a list of three wallpapers, opened on id as the grids open it. */
    static ImageDisplayActivity open(String id) {
        ArrayList<Album> albums = new ArrayList<>(Arrays.asList(new Album("1002", "Clubs", "0", "no"),
                new Album("1001", "Legends", "0", "yes"), new Album("1003", "Stadiums", "0", "no")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDisplayActivity.class)
                .putExtra("ARRAY", albums).putExtra("IMAGENUM", 0).putExtra("IMAGEID", id);
        return Robolectric.buildActivity(ImageDisplayActivity.class, intent).setup().get();
    }

    static View page(ImageDisplayActivity activity, String id) {
        for (int i = 0; i < activity.viewPager.getChildCount(); i++) {
            View page = activity.viewPager.getChildAt(i);
            if (id.contentEquals(((TextView) page.findViewById(R.id.imagename_txview)).getText())) {
                return page;
            }
        }
        throw new AssertionError("no page for " + id);
    }

    @Test
    public void opensOnTheIdCountsAViewPerPageAndLongPressesRevealAndCopyTheId() throws Exception {
        final int views1001 = backend().countOf("view", "1001", 0), views1003 = backend().countOf("view", "1003", 0);
        final ImageDisplayActivity activity = open("1001");
        assertEquals(1, activity.viewPager.getCurrentItem());
        waitUntil("the first view count", () -> backend().countOf("view", "1001", 0) == views1001 + 1);
        activity.viewPager.setCurrentItem(2);
        waitUntil("the second view count", () -> backend().countOf("view", "1003", 0) == views1003 + 1);
        assertEquals(2, (int) activity.currentPosition);

        View page = page(activity, "1003");
        TextView name = page.findViewById(R.id.imagename_txview);
        for (int i = 0; i < 3; i++) {
            page.findViewById(R.id.view_pager_image_method2).performLongClick();
        }
        assertEquals(View.VISIBLE, name.getVisibility());
        name.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1003", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theHeartAddsAndRemovesTheFavouriteAndTheServerCountsTheAdd() throws Exception {
        final int favourites = backend().countOf("favorite", "1002", 0);
        ImageDisplayActivity activity = open("1002");
        activity.favoriteIcon.performClick();
        assertTrue(activity.prefs.getStringSet("FAVORITES", null).contains("1002"));
        assertEquals(R.drawable.ic_menu_favorite_solid, shadowOf(activity.favoriteIcon.getDrawable()).getCreatedFromResId());
        waitUntil("the favourite count", () -> backend().countOf("favorite", "1002", 0) == favourites + 1);

        activity.favoriteIcon.performClick();
        assertFalse(activity.prefs.getStringSet("FAVORITES", null).contains("1002"));
        assertEquals(R.drawable.ic_menu_favorite, shadowOf(activity.favoriteIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void downloadSavesTheFullHdImageOnceAndTheServerCountsIt() throws Exception {
        final int downloads = backend().countOf("download", "1003", 0);
        ImageDisplayActivity activity = open("1003");
        final File saved = new File(pictures, "Football Wallpapers/1003_fhd.jpg");
        activity.findViewById(R.id.floating_download).performClick();
        waitUntil("the saved file", () -> saved.length() > 0);
        assertEquals(100, activity.progressBar.getProgress());
        waitUntil("the download count", () -> backend().countOf("download", "1003", 0) == downloads + 1);

        activity.findViewById(R.id.floating_download).performClick();
        waitUntil("the exists message", () -> "Image Already Exists!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void a4kWallpaperOffersBothSizesAnd4kSavesTheUhdImage() throws Exception {
        final ImageDisplayActivity activity = open("1001");
        activity.findViewById(R.id.floating_download).performClick();
        waitUntil("the quality dialog with both sizes", () -> activity.selectionDialog.isShowing()
                && activity.uhdText.getText().toString().endsWith("KB)") && activity.fhdText.getText().toString().startsWith("Full HD Image \n("));
        activity.selectionDialog.findViewById(R.id.option_uhd_image).performClick();
        final File saved = new File(pictures, "Football Wallpapers/1001_uhd.jpg");
        waitUntil("the saved 4K file", () -> saved.length() > 0);
        assertFalse(new File(pictures, "Football Wallpapers/1001_fhd.jpg").exists());
    }

    @Test
    public void shareAndSetAsOfferTheCachedImageThroughTheFileProvider() throws Exception {
        final ImageDisplayActivity activity = open("1002");
        activity.findViewById(R.id.floating_share).performClick();
        waitUntil("the share chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.app_share), share.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://best.hd.uhd.football.wallpapers.fileprovider/shared_images/1002.jpg", uri.toString());
        assertTrue(new File(activity.getCacheDir(), "images/1002.jpg").length() > 0);

        activity.findViewById(R.id.floating_setas).performClick();
        waitUntil("the set-as chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent setAs = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(uri, setAs.getData());
    }

    @Test
    public void pinchZoomDownloadsThePathAndShowsItThenBackLeaves() throws Exception {
        ImageDisplayActivity pager = open("1002");
        pager.findViewById(R.id.floating_pinch_n_zoom).performClick();
        Intent zoom = shadowOf(pager).getNextStartedActivity();
        assertEquals(PinchZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals(pager.getString(R.string.img_path) + "1002.jpg", zoom.getStringExtra("PATH"));

        ActivityController<PinchZoomActivity> controller = Robolectric.buildActivity(PinchZoomActivity.class, zoom).setup();
        final PinchZoomActivity activity = controller.get();
        waitUntil("the zoomable image", () -> activity.photoView.getDrawable() != null);
        assertEquals(100, activity.progressBar.getProgress());
        assertFalse(activity.progressDialog.isShowing());
        activity.onBackPressed();
        waitUntil("leaving", () -> activity.isFinishing());
    }

    @Test
    public void aFailedDownloadTellsTheUser() throws Exception {
        ImageDisplayActivity activity = open("1002");
        activity.albums.set(0, new Album("9999", "", "0", "no"));
        activity.findViewById(R.id.floating_download).performClick();
        waitUntil("the error message", () -> "Error Downloading Image! Report to Developer!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(pictures, "Football Wallpapers/9999_fhd.jpg").exists());
    }
}

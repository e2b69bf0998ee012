package best.hd.uhd.football.wallpapers;

import static best.hd.uhd.football.wallpapers.TestSupport.backend;
import static best.hd.uhd.football.wallpapers.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasicImageDownloaderTest {

    /** Records what a download reports. */
    static class Recorder implements BasicImageDownloader.OnImageLoaderListener, BasicImageDownloader.OnBitmapSaveListener {
        final List<Integer> progress = new ArrayList<>();
        Bitmap bitmap;
        BasicImageDownloader.ImageError error;
        boolean saved;

        public void onProgressChange(int percent) {
            progress.add(percent);
        }

        public void onComplete(Bitmap result) {
            bitmap = result;
        }

        public void onError(BasicImageDownloader.ImageError e) {
            error = e;
        }

        public void onBitmapSaved() {
            saved = true;
        }

        public void onImageError(BasicImageDownloader.ImageError e) {
            error = e;
        }

        boolean done() {
            return bitmap != null || error != null || saved;
        }
    }

    static Recorder download(String url) throws Exception {
        final Recorder recorder = new Recorder();
        new BasicImageDownloader(recorder).download(url, true);
        waitUntil(url, recorder::done);
        return recorder;
    }

    @Test
    public void aDownloadReportsRisingProgressThenTheImage() throws Exception {
        backend();
        Recorder recorder = download("http://localhost:8080/images/fhd/1002.jpg");
        assertEquals(1080, recorder.bitmap.getWidth());
        assertEquals(100, (int) recorder.progress.get(recorder.progress.size() - 1));
        for (int i = 1; i < recorder.progress.size(); i++) {
            assertTrue(recorder.progress.get(i) > recorder.progress.get(i - 1));
        }
    }

    @Test
    public void aMissingImageOrAnUnreachableServerIsAFailedDownload() throws Exception {
        backend();
        Recorder missing = download("http://localhost:8080/images/fhd/9999.jpg");
        assertEquals(BasicImageDownloader.ImageError.ERROR_DOWNLOAD_FAILED, missing.error.getErrorCode());
        assertTrue(("" + missing.error).contains("HTTP 404"));
        Recorder unreachable = download("http://localhost:1/x.jpg");
        assertEquals(BasicImageDownloader.ImageError.ERROR_DOWNLOAD_FAILED, unreachable.error.getErrorCode());
    }

    @Test
    public void writeToDiskSavesKeepsAnExistingFileAndReportsAnUnwritableOne() throws Exception {
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File target = new File(dir, "saved.jpg");
        Recorder saved = new Recorder();
        BasicImageDownloader.writeToDisk(target, image, saved, Bitmap.CompressFormat.JPEG, false);
        waitUntil("the save", saved::done);
        assertTrue(saved.saved);
        byte[] first = Files.readAllBytes(target.toPath());
        assertTrue(first.length > 0);

        Files.write(target.toPath(), new byte[]{1, 2, 3});
        Recorder exists = new Recorder();
        BasicImageDownloader.writeToDisk(target, image, exists, Bitmap.CompressFormat.JPEG, false);
        waitUntil("the refusal", exists::done);
        assertEquals(2, exists.error.getErrorCode());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));

        Recorder overwrite = new Recorder();
        BasicImageDownloader.writeToDisk(target, image, overwrite, Bitmap.CompressFormat.JPEG, true);
        waitUntil("the overwrite", overwrite::done);
        assertTrue(overwrite.saved);
        assertArrayEquals(first, Files.readAllBytes(target.toPath()));

        Recorder unwritable = new Recorder();
        BasicImageDownloader.writeToDisk(new File(dir, "missing/folder/x.jpg"), image, unwritable, Bitmap.CompressFormat.JPEG, false);
        waitUntil("the write error", unwritable::done);
        assertEquals(3, unwritable.error.getErrorCode());
    }
}

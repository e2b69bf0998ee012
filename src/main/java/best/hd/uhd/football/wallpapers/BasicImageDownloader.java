/*
 * Fetches an image over HTTP into memory on a new thread, decodes it to a Bitmap, and hands
 * progress, the result or an ImageError back to the main thread through a Handler on the main
 * looper, so listener callbacks may touch views. Each failure of download goes through fail, which
 * posts onError: a non-200 status, undecodable bytes, an OutOfMemoryError or an IOException.
 * Success posts onComplete once. writeToDisk is static and needs no instance; it compresses a
 * Bitmap to a file on its own thread and then posts either onBitmapSaved or onImageError.
 * ImageError carries an int code that tells the failure kinds apart.
 */
package best.hd.uhd.football.wallpapers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image off the main thread and reports progress, the decoded Bitmap or an
 * ImageError on the main thread. writeToDisk saves a Bitmap off the main thread.
 */
public class BasicImageDownloader {

    /**
     * Receives every callback of download, and only through runnables posted to mainHandler.
     */
    private final OnImageLoaderListener listener;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BasicImageDownloader(OnImageLoaderListener listener) {
        this.listener = listener;
    }

    public interface OnImageLoaderListener {
        void onProgressChange(int percent);

        void onComplete(Bitmap result);

        void onError(ImageError error);
    }

    public interface OnBitmapSaveListener {
        void onBitmapSaved();

        void onImageError(ImageError error);
    }

    /**
     * Fetches imageUrl on a background thread. With displayProgress, each change of the whole
     * percentage is reported while the length of the body is known.
     */
    public void download(final String imageUrl, final boolean displayProgress) {
        // Each call starts its own thread, so concurrent downloads report to the one shared
        // listener interleaved.
        new Thread() {
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    // Any status other than 200 ends the download with ERROR_DOWNLOAD_FAILED
                    // before any body is read, and the finally block still disconnects.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        fail(new ImageError("Download failed: HTTP " + connection.getResponseCode() + " for " + imageUrl, ImageError.ERROR_DOWNLOAD_FAILED));
                        return;
                    }
                    // This is -1 when the server sends no length; progress is then never reported
                    // and the buffer starts at 8192 bytes.
                    int length = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    // Sizing the buffer to the announced length avoids regrowing it, and Math.max
                    // keeps the capacity positive when length is -1 or 0.
                    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 8192));
                    byte[] buffer = new byte[8192];
                    // lastPercent starts at -1 so the first computed percent, even 0, is posted.
                    int read, lastPercent = -1;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        if (displayProgress && length > 0) {
                            // The 100L makes the product long, so bodies above about 21 MB cannot
                            // overflow int; for example, 8192 of 200000 bytes gives 819200 /
                            // 200000 = 4.
                            final int percent = (int) (out.size() * 100L / length);
                            // Posting only on a change keeps the main thread to at most 101
                            // progress posts, one per value from 0 to 100, instead of one per 8 KB
                            // read.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        listener.onProgressChange(percent);
                                    }
                                });
                            }
                        }
                    }
                    in.close();
                    byte[] bytes = out.toByteArray();
                    // BitmapFactory returns null rather than throwing for bytes it cannot decode,
                    // such as a text page served with status 200.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) {
                        fail(new ImageError("The image could not be decoded: " + imageUrl, ImageError.ERROR_DECODE_FAILED));
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onComplete(bitmap);
                        }
                    });
                } catch (OutOfMemoryError e) {
                    // The whole body and then the decoded pixels must fit in memory; running out
                    // is reported as a decode failure instead of ending the thread with an error.
                    fail(new ImageError("The image is too large to hold: " + imageUrl, ImageError.ERROR_DECODE_FAILED));
                } catch (IOException e) {
                    // Covers a malformed URL and connect or read failures; the message embeds the
                    // exception's toString.
                    fail(new ImageError("Download failed: " + e, ImageError.ERROR_DOWNLOAD_FAILED));
                } finally {
                    // connection stays null if the URL or openConnection throws, hence the check.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Called only from the download thread, which returns right after, so each download reports at
     * most one error.
     */
    private void fail(final ImageError error) {
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Compresses image into imageFile on a background thread. An existing file is kept unless
     * shouldOverwrite is set.
     */
    public static void writeToDisk(final File imageFile, final Bitmap image, final OnBitmapSaveListener listener, final Bitmap.CompressFormat format, final boolean shouldOverwrite) {
        // A local handler is needed because the method is static; it also targets the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                ImageError error = null;
                // With shouldOverwrite false, an existing file is left untouched and reported as
                // ERROR_FILE_EXISTS.
                if (imageFile.exists() && !shouldOverwrite) {
                    error = new ImageError("The file already exists: " + imageFile, ImageError.ERROR_FILE_EXISTS);
                } else {
                    // try-with-resources closes the stream even if compress throws; lossless
                    // formats such as PNG ignore the quality of 100.
                    try (FileOutputStream out = new FileOutputStream(imageFile)) {
                        image.compress(format, 100, out);
                    } catch (IOException e) {
                        // Every IOException is reported as ERROR_PERMISSION_DENIED, including a
                        // parent directory that does not exist.
                        error = new ImageError("Could not write " + imageFile + ": " + e.getMessage(), ImageError.ERROR_PERMISSION_DENIED);
                    }
                }
                // error is reassigned above, so a final copy is needed for the anonymous Runnable
                // to capture it.
                final ImageError result = error;
                handler.post(new Runnable() {
                    public void run() {
                        if (result == null) {
                            listener.onBitmapSaved();
                        } else {
                            listener.onImageError(result);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Extends Throwable so it holds a message, but the methods here only pass it to listeners and
     * never throw it.
     */
    public static final class ImageError extends Throwable {

        public static final int ERROR_DECODE_FAILED = -1;
        public static final int ERROR_DOWNLOAD_FAILED = 1;
        public static final int ERROR_FILE_EXISTS = 2;
        public static final int ERROR_PERMISSION_DENIED = 3;

        private final int errorCode;

        public ImageError(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /**
         * Returns the bare message, so string concatenation shows no class-name prefix.
         */
        @Override
        public String toString() {
            return getMessage();
        }
    }
}

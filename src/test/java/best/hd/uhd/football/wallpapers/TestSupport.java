package best.hd.uhd.football.wallpapers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Starts the stand-in backend once for the test JVM and waits for the app's asynchronous work. */
public final class TestSupport {

    static BackendServer backend;

    /** The backend on port 8080, the port of the URL string resources. */
    public static synchronized BackendServer backend() throws IOException {
        if (backend == null) {
            backend = new BackendServer(Paths.get("stubs/server/backend-data.txt")).start(8080);
        }
        return backend;
    }

    /** Stops the backend; the next backend() call starts it again. */
    public static synchronized void stopBackend() {
        backend.stop();
        backend = null;
    }

    /** The fragment of that type that the activity holds. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The first view below root that shows text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until condition holds, failing after ten seconds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}

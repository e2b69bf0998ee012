package best.hd.uhd.football.wallpapers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

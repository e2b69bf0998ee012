package best.hd.uhd.football.wallpapers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import best.hd.uhd.football.wallpapers.models.Album;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Starts the stand-in backend once for the test JVM and drives the app as its user does. */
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

    /** The wallpaper ids of a backend answer, in its order. */
    public static List<String> ids(String json) {
        List<String> ids = new ArrayList<>();
        Matcher m = Pattern.compile("\"id\":\"([^\"]*)\"").matcher(json);
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }

    /** The ids of the wallpapers that the app holds, in its order. */
    public static List<String> ids(List<Album> albums) {
        List<String> ids = new ArrayList<>();
        for (Album album : albums) {
            ids.add(album.getId());
        }
        return ids;
    }

    /** The ids in their natural order, for answers whose order is random. */
    public static List<String> sorted(List<String> ids) {
        List<String> copy = new ArrayList<>(ids);
        Collections.sort(copy);
        return copy;
    }

    public static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Starts the activity that from asked for last, the way Android starts it: its class and intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Selects an item of the options menu that the activity's toolbar shows. */
    public static boolean selectMenuItem(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull("the menu has no item " + activity.getResources().getResourceEntryName(id), menu.findItem(id));
        return menu.performIdentifierAction(id, 0);
    }

    /** Pulls down from the top of view with one finger, as far as a pull to refresh needs. */
    public static void pull(View view) throws ReflectiveOperationException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        float x = at[0] + view.getWidth() / 2f, y = at[1] + 10;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 30, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 600, 0));
        // A refresh layout that took the pull tells its listener when its spinner's view animation
        // ends; those do not run under Robolectric, so the spinner's end is played here.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) parent).isRefreshing()) {
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                    View child = ((ViewGroup) parent).getChildAt(i);
                    if (child.getClass().getSimpleName().equals("CircleImageView")) {
                        end.invoke(child);
                    }
                }
            }
        }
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

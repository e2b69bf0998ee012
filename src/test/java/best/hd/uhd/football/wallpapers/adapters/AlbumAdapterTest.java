/*
 * Builds an AlbumAdapter over 500 albums inside a bare Activity, scrolls to one row and taps it,
 * then reads the Intent the tap starts. tap returns the first and last ids of the ARRAY list that
 * the intent carries. Because each album's id is its index, those ids show which slice of
 * positions the pager receives. The expected slices are 0 to 189 for a tap at 10, 80 to 279 at
 * 100, and 360 to 499 at 400.
 */
package best.hd.uhd.football.wallpapers.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import best.hd.uhd.football.wallpapers.models.Album;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The window of the list that a tap hands to the image pager. */
@RunWith(RobolectricTestRunner.class)
public class AlbumAdapterTest {

    /** Taps position pos of a 500-wallpaper grid; returns the first and last id handed on. */
    static String[] tap(int pos) {
        // A bare Activity keeps the check on the adapter's click handling alone.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Album> albums = new ArrayList<>();
        for (int i = 0; i < 500; i++) {
            // Each id is its own index, so the window's ids read directly as list positions.
            albums.add(new Album(String.valueOf(i), "", "0", "no"));
        }
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new LinearLayoutManager(activity));
        grid.setAdapter(new AlbumAdapter(activity, albums));
        activity.setContentView(grid);
        grid.scrollToPosition(pos);
        // Scrolling and then idling lays the row out. Without it, findViewHolderForAdapterPosition
        // could return null.
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(pos).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(pos, intent.getIntExtra("IMAGENUM", -1));
        assertEquals(String.valueOf(pos), intent.getStringExtra("IMAGEID"));
        @SuppressWarnings("unchecked")
        ArrayList<Album> window = (ArrayList<Album>) intent.getSerializableExtra("ARRAY");
        // Only the two ends are returned, so the tests compare ranges rather than whole lists.
        return new String[]{window.get(0).getId(), window.get(window.size() - 1).getId()};
    }

    @Test
    public void theWindowStartsAtZeroNearTheStartAndRunsOnNearTheEnd() {
        assertEquals("0-189", String.join("-", tap(10)));
        assertEquals("80-279", String.join("-", tap(100)));
        assertEquals("360-499", String.join("-", tap(400)));
    }
}

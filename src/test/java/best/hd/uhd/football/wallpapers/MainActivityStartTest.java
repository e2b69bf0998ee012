package best.hd.uhd.football.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import best.hd.uhd.football.wallpapers.activities.MainActivity;
import best.hd.uhd.football.wallpapers.application.AdLoader;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startShowsToolbarDrawerAndThreeTabsOnGallery() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AdLoader.class, activity.getApplication().getClass());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Football Wallpapers", toolbar.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.options_settings));
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        SmartTabLayout tabs = activity.findViewById(R.id.viewpagertab);
        assertEquals(3, ((ViewGroup) tabs.getChildAt(0)).getChildCount());
    }
}

package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.junit.Assert.*;

import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Job 10: six help slides with vorige/volgende, einde on the last. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {
    private static Menu menuOf(HelpScreens h) {
        Menu menu = new RoboMenu(h);
        h.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void slidesStepForwardAndBack() {
        // the first run opens the help screens
        HelpScreens h = Robolectric.buildActivity(HelpScreens.class, started(launch().get(), HelpScreens.class)).setup().get();
        ViewPager pager = h.findViewById(R.id.pager);
        assertFalse(menuOf(h).findItem(R.id.action_previous).isEnabled());
        for (int page = 1; page < 6; page++) {
            h.onOptionsItemSelected(menuOf(h).findItem(R.id.action_next));
            idle();
            assertEquals(page, pager.getCurrentItem());
        }
        h.onOptionsItemSelected(menuOf(h).findItem(R.id.action_previous));
        assertEquals(4, pager.getCurrentItem());
        h.onOptionsItemSelected(menuOf(h).findItem(R.id.action_next));
        assertEquals(h.getString(R.string.help_einde), menuOf(h).findItem(R.id.action_next).getTitle().toString());
        // einde navigates up to the list (the host's part, which Robolectric leaves out) and stays put
        assertTrue(h.onOptionsItemSelected(menuOf(h).findItem(R.id.action_next)));
        assertEquals(5, pager.getCurrentItem());
    }
}

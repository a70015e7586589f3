/*
 * Opens HelpScreens from the intent the first launch started, then steps the ViewPager through its
 * six slides with the options menu. It checks what the buttons do at each end, and that a
 * recreated activity returns to the slide it was on with only that slide visible.
 */
package nl.cyrivan.adroid2;

import static nl.cyrivan.adroid2.TestApp.*;
import static org.junit.Assert.*;

import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.Set;
import java.util.TreeSet;

/** Six help slides with vorige/volgende, einde on the last. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {
    /**
     * A fresh menu on every call, so the enabled states and titles read back match the pager's
     * current page.
     */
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
        // On slide 0, vorige is disabled.
        assertFalse(menuOf(h).findItem(R.id.action_previous).isEnabled());
        // Five steps forward reach the last slide, index 5; idle lets each page change settle
        // before its index is read.
        for (int page = 1; page < 6; page++) {
            h.onOptionsItemSelected(menuOf(h).findItem(R.id.action_next));
            idle();
            assertEquals(page, pager.getCurrentItem());
        }
        h.onOptionsItemSelected(menuOf(h).findItem(R.id.action_previous));
        assertEquals(4, pager.getCurrentItem());
        h.onOptionsItemSelected(menuOf(h).findItem(R.id.action_next));
        // On the last slide, the next item carries the help_einde title.
        assertEquals(h.getString(R.string.help_einde), menuOf(h).findItem(R.id.action_next).getTitle().toString());
        // einde navigates up to the list (the host's part, which Robolectric leaves out) and stays put
        assertTrue(h.onOptionsItemSelected(menuOf(h).findItem(R.id.action_next)));
        // Einde is handled (true) but does not move the pager past slide 5.
        assertEquals(5, pager.getCurrentItem());
    }

    @Test
    public void aRestoredSlideKeepsItsPage() {
        ActivityController<HelpScreens> c = Robolectric.buildActivity(HelpScreens.class, started(launch().get(), HelpScreens.class)).setup();
        ((ViewPager) c.get().findViewById(R.id.pager)).setCurrentItem(3);
        idle();
        // a rotation: the pager gets back its saved slides
        c.recreate();
        idle();
        assertEquals(3, ((ViewPager) c.get().findViewById(R.id.pager)).getCurrentItem());
        Set<String> shown = new TreeSet<>();
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            // The first child of each visible slide's view holds its text; the set must contain
            // only help4, the text of slide index 3.
            if (f.getUserVisibleHint()) shown.add(((TextView) ((ViewGroup) f.getView()).getChildAt(0)).getText().toString());
        }
        assertEquals(Set.of(c.get().getString(R.string.help4)), shown);
    }
}
